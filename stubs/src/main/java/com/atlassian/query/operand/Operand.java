// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.query.operand;

public interface Operand {
}
