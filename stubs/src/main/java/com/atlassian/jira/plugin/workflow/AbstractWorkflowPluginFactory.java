// Jira stand-in: the base of a workflow module's factory: velocity parameters per resource, form values.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {
    public Map getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map params = new HashMap();
        if ("input-parameters".equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if ("edit-parameters".equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    protected abstract void getVelocityParamsForInput(Map velocityParams);

    protected abstract void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor);

    /** The one value of a form parameter; anything else is an IllegalArgumentException. */
    protected String extractSingleParam(Map params, String paramName) {
        Object value = params.get(paramName);
        if (value instanceof String[] && ((String[]) value).length == 1) {
            return ((String[]) value)[0];
        }
        throw new IllegalArgumentException("Parameter '" + paramName + "' must have exactly one value");
    }
}
