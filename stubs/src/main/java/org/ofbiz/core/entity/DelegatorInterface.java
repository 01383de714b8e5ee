// Jira stand-in: ofbiz entity engine API as the plug-ins call it.
package org.ofbiz.core.entity;

public interface DelegatorInterface {
    String getGroupHelperName(String groupName);
}
