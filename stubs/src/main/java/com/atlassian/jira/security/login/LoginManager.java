// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.security.login;

import com.atlassian.jira.bc.security.login.LoginInfo;

public interface LoginManager {
    LoginInfo getLoginInfo(String userName);
}
