// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
