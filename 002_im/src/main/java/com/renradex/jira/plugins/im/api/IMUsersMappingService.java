package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonObject;

import java.util.Set;

import javax.inject.Named;

@Named
public interface IMUsersMappingService {
    /**
     * Combines the IM ids of all given users into one string.
     */
    String getImNotificationUsers(Set<ApplicationUser> users);

    JsonObject getUserMappings(Integer page, Integer perPage, String queryText, String emptyField);

    /**
     * Stores the value in the Jira user's "jira.meta." property (an empty value removes it); the
     * result reports success.
     */
    Boolean updateImUserIdForJiraUser(ApplicationUser user, String property, String value);

    /**
     * The user mapping selects which lookup is used for the user.
     */
    String getFeishuUserId(ApplicationUser user, String usermapping);
}
