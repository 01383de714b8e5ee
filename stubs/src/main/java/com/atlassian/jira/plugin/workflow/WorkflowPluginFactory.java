// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.Map;

public interface WorkflowPluginFactory {
    /** The velocity parameters for the resource "input-parameters", "edit-parameters" or "view". */
    Map getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    /** The descriptor arguments made from the submitted form (values are String[]). */
    Map getDescriptorParams(Map params);
}
