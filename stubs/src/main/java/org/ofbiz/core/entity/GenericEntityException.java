// Jira stand-in: ofbiz entity engine API as the plug-ins call it.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
}
