package com.renradex.jira.plugins.license.optimizer.api;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.renradex.jira.plugins.license.optimizer.InactiveUsers;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface LicenseOptimizerService {

  /**
   * Count the users who are taking up a license seat for a product
   *
   * @return number of users consuming a license seat
   */
  int countLicenseConsumingUsers(ApplicationKey applicationKey);

  /**
   * get the latest active license for an application key
   *
   * @param applicationKey ApplicationKey
   * @return JiraLicense
   */
  JiraLicense getLicense(ApplicationKey applicationKey);

  /**
   * get users
   *
   * @param name is the usersname search query
   * @param totalUsers number of users that we want to fetch
   * @param groupFilter filter to specific user groups
   * @param activeOnly filter by active users
   * @return users as a json array
   */
  JSONArray getUsers(String name, int totalUsers, String groupFilter, Boolean activeOnly);

  /**
   * @param username username of the user we want to remove form the application
   * @param productId application name we want to remove from the user access
   * @return boolean_value, true if everything run successfully, false otherwise
   */
  Boolean removeUserFromApplication(String username, ApplicationKey productId);

  /**
   * Massively deactivates users from a userJSON array.
   *
   * @param userJSONString - JSON array of users to lock out.
   * @return the result of the deactivation
   */
  InactiveUsers bulkDeactivateUsers(String userJSONString);

  /**
   * Builds activity chart data as JSON, starting from startFrom and spanning totalDays.
   */
  JSONObject activityChart(String startFrom, Integer totalDays);

  List<ApplicationKey> getUserApplications(ApplicationUser username);
  
  /**
   * updateUserActivity records a login activity of a user for a product
   *
   * @param uid unique id of the user
   * @param loginDate login date
   * @param product product ID
   */
  void updateUserActivity(String uid, Date loginDate, String product);
  /**
   * reCalculateActivitySummary
   *
   * @param offsetDays offsetDays
   */
  void reCalculateActivitySummary(Integer offsetDays);
  /**
   * cleanOldLoginActivity
   *
   * @param offsetDays
   */
  void cleanOldLoginActivity(Integer offsetDays);

  void InitLoginActivity();

  /**
   * Paged listing: offset and limit pick the window; sort, user and application narrow the result.
   */
  JSONObject getAllUserActivity(Integer offset, Integer limit, String sort, String user, String application);
  /**
   * getUserAvatar get the user avatar image
   *
   * @param username
   * @return String url
   */
  String getUserAvatar(String username);

  ApplicationUser getUserByName(String username);

  void addUserToGroup(String targetGroup, String username);

  void addUserToTargetGroup(ApplicationUser targetUser, String targetGroup);

  Boolean getAutoLogin();

  List<String> getLicenseAccessGroups();

  List<String> getLoginAccessGroups();

  /**
   * Takes the application key as a plain string, unlike the ApplicationKey overload below.
   */
  int getRemainingSeatsByGroup(String applicationKey);

  int getRemainingSeatsByApplication(ApplicationKey applicationKey);

  void activeUser(ApplicationUser username);

  void autoLogin(ApplicationUser username);

  /**
   * Decides from the login string whether automatic login is permitted.
   */
  Boolean allowAutoLogin(String login);

  /**
   * Returns the date with #days offset
   *
   * @param offsetDays days to offset the date
   * @return the date after offsetDays
   */
  Date getOffsetDate(Integer offsetDays);
  Collection<ApplicationUser> getAdministratorUsers();
  boolean isUserHasAnyApplications(String userName);
  Boolean isAdministrator(ApplicationUser username);
  /**
   * The notification service compares this whole number against the configured threshold; with a
   * threshold of 80, usage of 80 or more raises a warning.
   */
  Long getLicenseUsage(ApplicationKey productId);
  Boolean hasApplicationLicense(ApplicationKey applicationKey);
  JSONObject excludeUsersForSelect(JSONArray users);
  /**
   * totalGroups caps how many names come back; groupNameFilter narrows by name.
   */
  List<String> getGroups(String name, String groupNameFilter, int totalGroups);
}
