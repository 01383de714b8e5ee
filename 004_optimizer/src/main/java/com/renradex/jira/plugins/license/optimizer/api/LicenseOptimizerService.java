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
   * @param status filter by user status: all, enabled or disabled
   * @param adminOnly only active administrators
   * @return users as a json array
   */
  JSONArray getUsers(String name, int totalUsers, String status, Boolean adminOnly);

  /**
   * @param username username of the user we want to remove form the application
   * @param productId application name we want to remove from the user access
   * @return boolean_value, true if everything run successfully, false otherwise
   */
  Boolean removeUserFromApplication(String username, ApplicationKey productId);

  /**
   * Massively deactivates inactive users.
   *
   * @param action - "DEACTIVATE" removes them from their applications; any other value only lists them.
   * @return the result of the deactivation
   */
  InactiveUsers bulkDeactivateUsers(String action);

  /**
   * Builds activity chart data of application as JSON, spanning totalDays.
   */
  JSONObject activityChart(String application, Integer totalDays);

  List<ApplicationKey> getUserApplications(ApplicationUser user);
  
  /**
   * updateUserActivity records a login activity of a user for a product
   *
   * @param application product ID
   * @param loginDate login date
   * @param user name of the user
   */
  void updateUserActivity(String application, Date loginDate, String user);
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
   * Paged listing: page and perPage pick the window; query, application and status narrow the result.
   */
  JSONObject getAllUserActivity(Integer page, Integer perPage, String query, String application, String status);
  /**
   * getUserAvatar get the user avatar image
   *
   * @param username
   * @return String url
   */
  String getUserAvatar(String username);

  ApplicationUser getUserByName(String username);

  void addUserToGroup(String username, String groupname);

  void addUserToTargetGroup(ApplicationUser targetUser, String targetGroup);

  Boolean getAutoLogin();

  List<String> getLicenseAccessGroups();

  List<String> getLoginAccessGroups();

  /**
   * Takes a group name, unlike getRemainingSeatsByApplication below.
   */
  int getRemainingSeatsByGroup(String groupname);

  int getRemainingSeatsByApplication(ApplicationKey applicationKey);

  void activeUser(ApplicationUser user);

  void autoLogin(ApplicationUser user);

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
  Boolean isAdministrator(ApplicationUser user);
  /**
   * The notification service compares this whole number against the configured threshold; with a
   * threshold of 80, usage of 80 or more raises a warning.
   */
  Long getLicenseUsage(ApplicationKey productId);
  Boolean hasApplicationLicense(ApplicationKey applicationKey);
  JSONObject excludeUsersForSelect(JSONArray users);
  /**
   * totalGroups caps how many names come back; name narrows by name and range by kind of group.
   */
  List<String> getGroups(String name, String range, int totalGroups);
}
