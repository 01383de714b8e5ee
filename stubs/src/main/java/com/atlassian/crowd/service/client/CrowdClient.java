// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.user.User;

public interface CrowdClient {
    CookieConfiguration getCookieConfiguration() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    User findUserFromSSOToken(String token)
            throws InvalidTokenException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;
}
