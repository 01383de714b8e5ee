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

    JsonObject getUserMappings(Integer in, Integer in1, String key, String orderBy);

    /**
     * Looks up the IM user id by mobile or email and stores it on the Jira user; the result
     * reports success.
     */
    Boolean updateImUserIdForJiraUser(ApplicationUser user, String mobile, String email);

    /**
     * Action selects which lookup is used for the user.
     */
    String getFeishuUserId(ApplicationUser user, String action);
}
