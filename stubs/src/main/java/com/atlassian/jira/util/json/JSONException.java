// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
