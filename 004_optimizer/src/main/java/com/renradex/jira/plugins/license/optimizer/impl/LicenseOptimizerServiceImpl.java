/*
 * Reports and manages Jira application license seats and records daily user login activity.
 * getLicense and countLicenseConsumingUsers supply seat limits and seat use to getLicenseUsage, to
 * getRemainingSeatsByApplication and, through that, to getRemainingSeatsByGroup, which autoLogin
 * and addUserToTargetGroup consult before granting group membership or reactivating an account.
 * Login activity takes two steps: updateUserActivity (seeded once by InitLoginActivity) stores one
 * ActivityDetail row per user, application and day. reCalculateActivitySummary then folds those
 * rows into per-day, per-application ActivitySummary rows, which activityChart turns into chart
 * columns and cleanOldLoginActivity prunes. bulkDeactivateUsers applies the plugin's day rule and
 * exclude lists to users of licensed role groups, and getUsers, getGroups and getAllUserActivity
 * back the search and paging views.
 */
package com.renradex.jira.plugins.license.optimizer.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.collect.ImmutableSet;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.InactiveUser;
import com.renradex.jira.plugins.license.optimizer.InactiveUsers;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.ao.ActivityDetail;
import com.renradex.jira.plugins.license.optimizer.ao.ActivitySummary;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;
import com.renradex.jira.plugins.license.optimizer.servlet.ConfigServlet;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported as the LicenseOptimizerService OSGi service under the bean name
 * licenseOptimizerService, so other components reach this implementation only through that
 * interface.
 */
@ExportAsService({LicenseOptimizerService.class})
@Named("licenseOptimizerService")
@Transactional
public class LicenseOptimizerServiceImpl implements LicenseOptimizerService {
    private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerServiceImpl.class);
    // This is a single shared (thread-safe) formatter for the yyyy-MM-dd chart labels and log output.
    private final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    // Settings read by bulkDeactivateUsers for the inactivity rule: the exclude groups, the
    // exclude users and the rule's day count.
    UmPluginSetting setting;
    // Each @ComponentImport field marks a host component that the Spring scanner imports into the
    // plugin; the constructor assigns every one of them.
    @ComponentImport
    UserSearchService userSearchService;
    @ComponentImport
    UserService userService;
    @ComponentImport
    JiraLicenseService jiraLicenseService;
    @ComponentImport
    GroupManager groupManager;
    @ComponentImport
    GlobalPermissionManager globalPermissionManager;
    @ComponentImport
    UserManager userManager;
    @ComponentImport
    I18nResolver i18n;
    @ComponentImport
    CrowdService crowdService;
    @ComponentImport
    ActiveObjects ao;
    @ComponentImport
    ApplicationAuthorizationService applicationAuthorizationService;
    @ComponentImport
    UserUtil userUtil;
    @ComponentImport
    AvatarService avatarService;
    // Second settings reference of the same type, used for the auto-login toggle and the
    // license-access and login-control group lists.
    UmPluginSetting umPluginSetting;
    @ComponentImport
    ApplicationRoleManager applicationRoleManager;
    @ComponentImport
    RenradexLicenseService renradexLicenseService;

    // All collaborators arrive by constructor injection, and nothing is looked up lazily except
    // LoginManager and the authentication context, which methods fetch from ComponentAccessor when
    // they run.
    @Inject
    public LicenseOptimizerServiceImpl(UserSearchService userSearchService, UserService userService, GroupManager groupManager, GlobalPermissionManager globalPermissionManager, UserManager userManager, JiraLicenseService jiraLicenseService, CrowdService crowdService, UmPluginSetting setting, I18nResolver i18n, ActiveObjects ao, UserUtil userUtil, ApplicationAuthorizationService applicationAuthorizationService,
                                      ApplicationRoleManager applicationRoleManager, AvatarService avatarService, UmPluginSetting umPluginSetting, final RenradexLicenseService renradexLicenseService) {
        this.userSearchService = userSearchService;
        this.userService = userService;
        this.crowdService = crowdService;
        this.setting = setting;
        this.i18n = i18n;
        this.ao = ao;
        this.applicationAuthorizationService = applicationAuthorizationService;
        this.jiraLicenseService = jiraLicenseService;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.userUtil = userUtil;
        this.applicationRoleManager = applicationRoleManager;
        this.avatarService = avatarService;
        this.umPluginSetting = umPluginSetting;
        this.renradexLicenseService = renradexLicenseService;
    }

    /**
     * returns user count of selected application.
     *
     * @param applicationKey should be set
     * @return number of users consuming license seats of selected application.
     */
    @Override
    public int countLicenseConsumingUsers(ApplicationKey applicationKey) {
        log.debug("countLicenseConsumingUsers({}) has been called", applicationKey);
        // This is the seat-use figure used throughout the class: license usage, remaining seats
        // and the active-user counts stored in activity summaries all come from this call.
        int userCount = applicationAuthorizationService.getUserCount(applicationKey);
        log.debug("countLicenseConsumingUsers({}) = {}", applicationKey, userCount);
        return userCount;
    }

    /**
     * return JiraLicense of selected application.
     *
     * @param applicationKey should be set
     * @return JiraLicense Object, or null if the application is not licensed.
     */
    @Override
    public JiraLicense getLicense(ApplicationKey applicationKey) {
        log.debug("getLicense({}) has been called", applicationKey);
        // Licenses are scanned in the order the license service returns them, and the first
        // license whose licensed application keys include the key wins, so a key covered by two
        // licenses yields only the first.
        for (LicenseDetails licenseDetails : jiraLicenseService.getLicenses()) {
            Set<ApplicationKey> licensedApplications = licenseDetails.getLicensedApplications().getKeys();

            if (licensedApplications.contains(applicationKey)) {
                log.debug("licensedApplications.contains({}) = true", applicationKey);
                return licenseDetails.getJiraLicense();
            }

        }
        log.debug("licensedApplications.contains({}) = false", applicationKey);
        // Null means no installed license covers the key; getLicenseUsage tests for it before
        // reading the seat limit.
        return null;
    }

    /**
     * check if user is member of any of the given groups
     *
     * @return True or False.
     */
    public Boolean userInGroups(String username, List<String> groups) {
        log.debug("userInGroups({},{}) has been called", username, StringUtils.join(groups, ","));
        // Returns on the first group the user belongs to, so an empty list yields false and later
        // groups are not queried once one matches.
        for (String group : groups) {
            if (crowdService.isUserMemberOfGroup(username, group)) {
                log.debug("crowdService.isUserMemberOfGroup({},{}) = true", username, group);
                return true;
            }
        }
        log.debug("userInGroups({},{}) = false", username, StringUtils.join(groups, ","));
        return false;
    }

    // Same membership test as the list overload, but by each Group's name; getUsers calls it with
    // the groups of licensed application roles.
    public Boolean userInGroups(String username, Set<Group> groups) {
        log.debug("userInGroups({},Set {}) has been called", username, StringUtils.join(groups, ","));
        for (Group group : groups) {
            if (crowdService.isUserMemberOfGroup(username, group.getName())) {
                log.debug("crowdService.isUserMemberOfGroup({},{}) = true", username, group.getName());
                return true;
            }
        }
        log.debug("userInGroups({},{}) = false", username, StringUtils.join(groups, ","));
        return false;
    }

    @Override
    public JSONObject excludeUsersForSelect(JSONArray users) {
        // Turns a JSONArray of Crowd User objects, as built by getUsers, into select-box data of
        // the form {"results":[{"id":username,"text":"Display Name (username)"}]}; for example
        // username user1 with display name User One gives text "User One (user1)".
        log.debug("excludeUsersForSelect({}) has been called", users);
        JSONObject data = new JSONObject();
        JSONArray resultArray = new JSONArray();
        try {
            // The results key is only put after the whole loop, so an element that is not a User
            // raises an exception that is caught below and leaves the returned object without any
            // results key.
            for (int u = 0; u < users.length(); u++) {
                // get current User from jira users
                User user = (User) users.get(u);
                Map<String, Object> userResultsMap = new HashMap<String, Object>();
                userResultsMap.put("id", user.getName());
                userResultsMap.put("text", user.getDisplayName() + " (" + user.getName() + ")");
                resultArray.put(userResultsMap);

            }
            //Result Data
            data.put("results", resultArray);
        } catch (Exception e) {
            // Errors are logged and swallowed, and the caller always receives the data object,
            // possibly empty.
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Check if Jira User is Administrator or SystemAdmin in Jira level.
     *
     * @param user should be set
     * @return Boolean
     */
    @Override
    public Boolean isAdministrator(ApplicationUser user) {
        log.debug("isAdmin({}) has been called", user.getName());
        // Either global permission qualifies, so a user with only SYSTEM_ADMIN or only ADMINISTER
        // counts as an administrator here.
        Boolean adminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
        Boolean sysadminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
        log.debug("(adminPermission || sysadminPermission )= {}", (adminPermission || sysadminPermission));
        return adminPermission || sysadminPermission;
    }

    /**
     * check if application key has license
     *
     * @param applicationKey should be set
     * @return Boolean
     */
    @Override
    public Boolean hasApplicationLicense(ApplicationKey applicationKey) {
        log.debug("hasApplicationLicense({}) has been called", applicationKey.toString());
        // Same scan as getLicense, so the result equals getLicense(applicationKey) != null.
        for (LicenseDetails licenseDetails : jiraLicenseService.getLicenses()) {
            Set<ApplicationKey> licensedApplications = licenseDetails.getLicensedApplications().getKeys();

            if (licensedApplications.contains(applicationKey)) {
                log.debug("licensedApplications.contains({}) = true", applicationKey.toString());
                return true;
            }

        }
        log.debug("hasApplicationLicense({}) = false", applicationKey.toString());
        return false;
    }

    /**
     * get license usage of selected application
     *
     * @param applicationKey should be set
     * @return usage percentage as long, 0 for unlimited licenses and for an application without a licence.
     */
    @Override
    public Long getLicenseUsage(ApplicationKey applicationKey) {
        log.debug("getLicenseUsage({}) has been called", applicationKey.toString());
        // An application with no license reports 0 usage before any seat counting is done.
        JiraLicense jiraLicense = getLicense(applicationKey);
        if (jiraLicense == null) {
            return 0L;
        }
        Integer countLicenseConsumingUsers = countLicenseConsumingUsers(applicationKey);
        log.debug("countLicenseConsumingUsers = {}", countLicenseConsumingUsers);
        // A limit of -1 marks an unlimited license, which is reported as 0 rather than a
        // percentage.
        int licenseUsers = jiraLicense.getMaximumNumberOfUsers();
        log.debug("licenseUsers = {}", licenseUsers);
        if (licenseUsers == -1) {
            log.debug("licenseUsers==-1");
            return 0L;
        }
        // The cast to double keeps the division fractional before rounding: 45 of 50 seats gives
        // 0.9 * 100 = 90, and 1 of 3 gives 33.33 which rounds to 33; with int division 45 / 50
        // would be 0. Seat use above the limit gives values over 100, such as 110 for 55 of 50.
        Long licenseUsage = Math.round(countLicenseConsumingUsers / (double) licenseUsers * 100.0);
        log.debug("licenseUsage = {}", licenseUsage);
        return licenseUsage;
    }

    @Override
    public Boolean getAutoLogin() {
        String autoLoginToggle = umPluginSetting.getAutoLoginEnabled();
        // The comparison is case-sensitive, so only the exact stored value true enables auto
        // login.
        return autoLoginToggle.equals("true");
    }

    /**
     * check if auto login is enabled and user in login control groups
     *
     * @return True or False.
     */
    @Override
    public Boolean allowAutoLogin(String username) {
        // The && short-circuits, so group membership is checked only when auto login is enabled.
        return getAutoLogin() && userInGroups(username, getLoginAccessGroups());
    }

    /**
     * call getLicenseAccessGroups function from UmPluginSetting class
     *
     * @return List<String> List of Groups name from setting Page.
     */
    @Override
    public List<String> getLicenseAccessGroups() {
        return umPluginSetting.getLicenseAccessGroups();
    }

    /**
     * call getLoginControlGroups function from UmPluginSetting class
     *
     * @return List<String> List of Groups name from setting Page.
     */

    @Override
    public List<String> getLoginAccessGroups() {
        return umPluginSetting.getLoginControlGroups();
    }

    /**
     * grep Groups without any application role.
     *
     * @return list of groups.
     */
    public List<String> getNonApplicationGroups(String groupRegexPattern, int totalGroups) {
        // Collects names of groups that hold no application role, in the order getAllGroupNames
        // yields them; groups with roles are skipped before the limit test, so they never end the
        // loop.
        Collection<String> allGroupNames = groupManager.getAllGroupNames();
        List<String> groups = new ArrayList<String>();
        Integer limit = 0;
        for (String groupname : allGroupNames) {
            Group group = groupManager.getGroup(groupname);
            Set<ApplicationRole> applicationRoles = applicationRoleManager.getRolesForGroup(group);
            if (applicationRoles.size() != 0) {
                continue;
            }
            // limit counts names already added and is tested before adding, so up to totalGroups +
            // 1 names are returned; with totalGroups = 2, names are added at limit 0, 1 and 2, and
            // the loop breaks when limit reaches 3.
            if (limit > totalGroups) {
                break;
            }
            groups.add(groupname);
            limit++;
        }
        return groups;
    }

    /**
     * @return a unique set of groups of licensed application roles
     */
    public Set<Group> getApplicationGroups() {
        // getGroups tests each found group against this set to split application from
        // non-application groups.
        return applicationRoleManager.getGroupsForLicensedRoles();
    }

    /**
     * retrieve groups from Jira server filtered by name and group range.
     *
     * @param groupRegexPattern
     * @param range
     * @param totalGroups
     * @return List of group names.
     */
    @Override
    public List<String> getGroups(String groupRegexPattern, String range, int totalGroups) {
        log.debug("getGroups has been called.");
        String groupname = groupRegexPattern;
        // "*" is mapped to the empty string so that the name restriction below matches every
        // group, like an empty pattern does.
        if (StringUtils.equalsIgnoreCase(groupRegexPattern, "*")) {
            groupname = "";
        }
        // Groups whose name contains the pattern, at most 100 of them, are fetched before the
        // range switch filters them.
        EntityQuery<Group> query = QueryBuilder
                .queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).containing(groupname))
                .returningAtMost(100);

        List<String> existingGroups = new ArrayList<String>();
        Iterable<Group> groups = crowdService.search(query);
        Iterator groupIterator = groups.iterator();
        // As in getUsers, the test admits up to totalGroups + 1 group names. The crowd search is capped at
        // 100 groups before any range filtering.
        while (groupIterator.hasNext() && existingGroups.size() <= totalGroups) {
            Group groupObject = (Group) groupIterator.next();
            log.debug("groups from Jira = " + groupObject.getName());

            // The continue statements in each case resume the while loop, not just leave the
            // switch; any range value other than the three named ones falls to default and keeps
            // every group.
            switch (range) {
                // Because this case never adds a name, range "admin" always returns an empty list,
                // though the loop still walks all fetched groups.
                case "admin":
                    // admin groups are not listed
                    continue;
                case "application":
                    // The licensed-role group set is fetched again for every group, and the test
                    // depends on the found Group being equal to one in that set.
                    if (getApplicationGroups().contains(groupObject)) {
                        existingGroups.add(groupObject.getName().trim());
                    }
                    continue;
                // The complement of the application case: groups not linked to any licensed role.
                case "non-application":
                    if (!getApplicationGroups().contains(groupObject)) {
                        existingGroups.add(groupObject.getName().trim());
                    }
                    continue;
                default:
                    // all
                    existingGroups.add(groupObject.getName().trim());
                    continue;
            }

        }

        return existingGroups;
    }

    /**
     * return user information as jira ApplicationUser object by username.
     *
     * @param username
     * @return JIRA ApplicationUser as object.
     */
    @Override
    public ApplicationUser getUserByName(String username) {

        try {
            // Any exception from the lookup becomes null, so callers must handle a null user
            // whether the name is unknown or the lookup failed.
            return userManager.getUserByName(username);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public String getUserAvatar(String username) {

        ApplicationUser user = getUserByName(username);
        // Reads the small avatar URL without a permission check, so the result does not depend on
        // who is logged in.
        URI avatarURI = avatarService.getAvatarUrlNoPermCheck(user, Avatar.Size.SMALL);
        return avatarURI.toString();
    }

    /**
     * retrieve users form Jira server filtered by name pattern and status.
     *
     * @param userRegexPattern
     * @param totalUsers
     * @param status
     * @param adminOnly
     * @return users as json array.
     */
    @Override
    public JSONArray getUsers(String userRegexPattern, int totalUsers, String status, Boolean adminOnly) {
        log.debug("getUsers has been called");
        JSONArray usersJsonArray = new JSONArray();
        String username = userRegexPattern;
        // "*" or "" does not any effect, and should same result
        if (StringUtils.equalsIgnoreCase(userRegexPattern, "*")) {
            username = "";
        }
        // Maps status to the allowed active flags: "enabled" to true, "disabled" to false, and
        // "all" or any other value to both.
        Collection<Boolean> actives = new ArrayList<Boolean>();
        switch (status) {
            case "all":
                actives.add(true);
                actives.add(false);
                break;
            case "enabled":
                actives.add(true);
                break;
            case "disabled":
                actives.add(false);
                break;
            default:
                actives.add(true);
                actives.add(false);
                break;
        }
        // The search text may match username, email or display name, and the active flag must be
        // one of the chosen values; Crowd returns at most 100 users, which caps every caller,
        // including getAllUserActivity's request for 10000.
        EntityQuery<User> query = QueryBuilder
                .queryFor(User.class, EntityDescriptor.user())
                .with(
                        Combine.allOf(
                                Combine.anyOf(
                                        //same as select all if no parameter
                                        Restriction.on(UserTermKeys.USERNAME).containing(username),
                                        Restriction.on(UserTermKeys.EMAIL).containing(username),
                                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(username)
                                ),
                                Combine.anyOf(
                                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatchingAny(actives)
                                ))
                ).returningAtMost(100);

        Iterable<User> users = crowdService.search(query);
        Iterator userIterator = users.iterator();

        // The loop keeps going while the array holds totalUsers or fewer entries, so up to totalUsers + 1 users can
        // be returned. It can also stop earlier, because the crowd search itself returns at most
        // 100 users.
        while (userIterator.hasNext() && usersJsonArray.length() <= totalUsers) {
            User userObject = (User) userIterator.next(); // to get display name and email address
            // ApplicationUser
            ApplicationUser appUser = userManager.getUserByName(userObject.getName());
            log.debug("user from Jira  = " + userObject.getName());
            // The assert only runs when the JVM has assertions enabled; otherwise a null appUser
            // would reach isAdministrator.
            if (adminOnly) {
                // only active administrators
                assert appUser != null;
                if (isAdministrator(appUser) && appUser.isActive()) {
                    // The array holds raw Crowd User objects, not JSON objects;
                    // excludeUsersForSelect and getAllUserActivity cast the elements back to User.
                    usersJsonArray.put(userObject);
                }
            } else {
                // get groups of licensed application roles
                Set<Group> applicationRoles = getApplicationRoles();

                if (applicationRoles != null && userInGroups(userObject.getName(), applicationRoles)) {
                    usersJsonArray.put(userObject);
                }
            }
        }
        return usersJsonArray;
    }

    /**
     * add user to selected group.
     *
     * @param username
     */
    @Override
    public void addUserToGroup(String username, String groupname) {
        log.debug("addUserToGroup({})", username);
        // check if user already in group
        if (userInGroups(username, Arrays.asList(groupname))) {
            return;
        }

        try {
            // Lookup or add failures are logged and swallowed, and the method gives no result to
            // the caller.
            ApplicationUser user = getUserByName(username);
            Group group = groupManager.getGroup(groupname);
            groupManager.addUserToGroup(user, group);

        } catch (Exception e) {
            log.error("FAILED TO ADD USER {} TO GROUP {}", username, groupname);
            e.printStackTrace();
        }

    }

    /**
     * remove user from the given application
     *
     * @param username
     * @return Boolean
     */
    @Override
    public Boolean removeUserFromApplication(String username, ApplicationKey applicationKey) {
        log.debug("removeUserFromApplication({},{})", username, applicationKey.toString());
        ApplicationUser user = getUserByName(username);
        // Validation runs on behalf of the currently logged-in user, so that user's permissions
        // decide whether the removal is allowed.
        UserService.RemoveUserFromApplicationValidationResult validationResult =
                userService.validateRemoveUserFromApplication(
                        ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                        user,
                        applicationKey
                );
        if (!validationResult.isValid()) {

            // The validation errors are copied into a new collection tagged VALIDATION_FAILED only
            // so their messages can be logged; the caller just receives false.
            ErrorCollection errorCollection = new SimpleErrorCollection(validationResult.getErrorCollection());
            errorCollection.setReasons(ImmutableSet.of(ErrorCollection.Reason.VALIDATION_FAILED));
            log.error("Failed to remove user {} form {}", username, applicationKey.toString());
            Collection<String> errorMessages = errorCollection.getErrorMessages();
            for (String message : errorMessages) {
                log.error("errorCollection: " + message);
            }
            return false;
        }
        try {
            // True is returned only when removal completes without throwing; an exception is
            // logged and turned into false.
            userService.removeUserFromApplication(validationResult);
            log.debug("user {} has been removed form {}", username, applicationKey.toString());
            return true;

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            log.debug("user {} has been not removed form {}", username, applicationKey.toString());
            return false;
        }

    }

    /**
     * return groups of licensed application roles.
     *
     * @return Set<Group>
     */
    public Set<Group> getApplicationRoles() {
        log.debug("getApplicationRoles() has been called");
        log.debug("applicationRoleManager.getGroupsForLicensedRoles().size() = {}", applicationRoleManager.getGroupsForLicensedRoles().size());
        return applicationRoleManager.getGroupsForLicensedRoles();

    }

    /**
     * return active users as List of ApplicationUser from JIRA server
     *
     * @return List<ApplicationUser>
     */
    public List<ApplicationUser> getActiveUsers() {
        // An empty query with allowEmptyQuery(true) returns every active user; getAllUsers below
        // differs only by also including inactive ones.
        UserSearchParams activeUserParams = UserSearchParams.builder()
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(false)
                .build();
        return userSearchService.findUsers("", activeUserParams);
    }

    /**
     * return active and inactive users as List of ApplicationUser from JIRA server
     *
     * @return List<ApplicationUser>
     */
    public List<ApplicationUser> getAllUsers() {
        UserSearchParams activeUserParams = UserSearchParams.builder()
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(true)
                .build();
        return userSearchService.findUsers("", activeUserParams);
    }

    /**
     * return all users in groups of licensed application roles
     *
     * @return Set<ApplicationUser>
     */
    public Set<ApplicationUser> getApplicationUsers() {
        log.debug("getApplicationUsers() has been called");
        Set<Group> applicationRoles = getApplicationRoles();
        // The union of members of all licensed-role groups; bulkDeactivateUsers scans only this
        // set, so users outside these groups are never reported.
        Set<ApplicationUser> applicationUsers = userUtil.getAllUsersInGroups(applicationRoles);
        log.debug("applicationUsers.size() = {}", applicationUsers.size());
        return applicationUsers;
    }

    /**
     * collect active users not logged in for the configured number of days;
     * with action "DEACTIVATE" they are also removed from their applications.
     *
     * @return InactiveUsers Object.
     */
    @Override
    public InactiveUsers bulkDeactivateUsers(String action) {
        log.debug("bulkInactivUsers({}) has been called.", action);
        // LoginManager is fetched from ComponentAccessor at call time rather than injected.
        LoginManager loginManager = ComponentAccessor.getComponent(LoginManager.class);
        List<String> excludeGroups = setting.getExcludeGroups();
        List<String> excludeUsers = setting.getExcludeUsers();
        // The rule days must parse as an integer, or parseInt throws before any user is examined.
        String daysSinceLastLogin = setting.getRuleDays();
        Integer days = Integer.parseInt(daysSinceLastLogin);
        InactiveUsers inactiveUsers = new InactiveUsers();
        Set<InactiveUser> users = new HashSet<InactiveUser>();
        // Set semantics mean a user in several licensed-role groups is examined once.
        Set<ApplicationUser> activeUsers = getApplicationUsers();
        Date today = new Date();
        log.debug("today is {}", today);
        // Administrators are skipped before anything else, and inactive accounts are skipped next,
        // so only active non-admin users can be reported.
        for (ApplicationUser user : activeUsers) {
            // pass if user is admin or system admin
            if (isAdministrator(user)) {
                continue;
            }
            // check if user active
            if (user.isActive()) {
                String username = user.getName();
                LoginInfo loginInfo = loginManager.getLoginInfo(username);
                // Starting duration at the rule's day count means a user whose age can be computed
                // from neither the last login nor the creation date still passes the threshold
                // test below.
                Long duration = Long.valueOf(days);
                Date lastLoginDate = null;
                // The Crowd user is cast to TimestampedUser to read its creation date, the
                // fallback for users who never logged in.
                TimestampedUser tuser = (TimestampedUser) crowdService.getUser(username);
                Date userCreationDate = tuser.getCreatedDate();

                try {
                    // will throw exception if lastLoginTime is null
                    lastLoginDate = new Date(loginInfo.getLastLoginTime());
                } catch (Exception e) {
                }
                log.debug("User: " + username + ", lastLoginDate: " + lastLoginDate);
                // Whole days since last login, truncated: 10 days 5 hours is 882,000,000 ms, and
                // 882,000,000 / 86,400,000 truncates to 10.
                if (lastLoginDate != null) {
                    duration = (today.getTime() - lastLoginDate.getTime()) / 24 / 60 / 60 / 1000;
                } else {
                    try {
                        // use user create date
                        log.debug("user {} never login, check user creation date", username);
                        // For users with no recorded login, the account's age in whole days takes
                        // the place of the time since last login.
                        duration = (today.getTime() - userCreationDate.getTime()) / 24 / 60 / 60 / 1000;
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                    }
                }

                // log last login day
                log.debug("days since last modified: " + duration);
                // users in exclude groups or exclude users are skipped
                Boolean isUserInExcludeGroups = false;
                // An exception during the group check or the list lookup is ignored and leaves
                // that flag false, so the user is treated as not excluded.
                try {
                    isUserInExcludeGroups = this.userInGroups(username, excludeGroups);
                } catch (Exception e) {
                }
                log.debug("user {} is in ExcludeGroups? " + isUserInExcludeGroups, username);
                Boolean isUserInExcludeUsers = false;
                try {
                    isUserInExcludeUsers = excludeUsers.contains(username);
                } catch (Exception e) {
                }
                log.debug("user {} is in ExcludeUsers? " + isUserInExcludeUsers, username);
                Boolean exclude = isUserInExcludeGroups || isUserInExcludeUsers;
                // The threshold is inclusive: with a rule of 30 days a user idle for exactly 30
                // days is reported, one idle for 29 is not.
                if (duration >= days && !exclude) {
                    InactiveUser inactiveUser = new InactiveUser();
                    List<String> applications = new ArrayList();
                    // Roles are read before any removal, so the report lists the applications the
                    // user held before this run.
                    Set<ApplicationRole> applicationRoles = applicationRoleManager.getRolesForUser(user);
                    for (ApplicationRole applicationRole : applicationRoles) {
                        ApplicationKey applicationKey = applicationRole.getKey();
                        applications.add(applicationKey.toString());
                    }
                    // Only the exact action DEACTIVATE removes access; any other action produces
                    // the same report without changing anything. This method never changes the
                    // account's active flag, it only removes application access.
                    if ("DEACTIVATE".equals(action) && applicationRoles.size() > 0) {
                        log.debug("try to remove user " + username + " from ApplicationRoles");
                        try {
                            // removeUserFromApplication reports failure as false, which is not
                            // checked here; only a thrown exception stops the loop and skips the
                            // remaining roles.
                            for (ApplicationRole applicationRole : applicationRoles) {
                                ApplicationKey applicationKey = applicationRole.getKey();
                                this.removeUserFromApplication(username, applicationKey);
                                log.debug("user " + username + "is removed from " + applicationKey.toString());
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            e.getMessage();
                        }
                    }
                    inactiveUser.setUsername(user.getName());
                    inactiveUser.setFullName(user.getDisplayName());
                    inactiveUser.setEmail(user.getEmailAddress());
                    inactiveUser.setApplication(StringUtils.join(applications, ","));
                    log.debug("add " + user.getName() + " to inactiveUser list");
                    // Users with no recorded login show the localized never text; dates are
                    // formatted with ConfigServlet's shared formatter.
                    String recentlyActiveDate = i18n.getText("com.renradex.concept.never");
                    if (lastLoginDate != null) {
                        recentlyActiveDate = ConfigServlet.sdtf.format(lastLoginDate).toString();
                    }
                    inactiveUser.setLastLoginDate(recentlyActiveDate);
                    String strUserCreationDate = "";
                    if (userCreationDate != null) {
                        strUserCreationDate = ConfigServlet.sdtf.format(userCreationDate).toString();
                    }
                    inactiveUser.setCreationDate(strUserCreationDate);
                    users.add(inactiveUser);

                }
            }
        }
        // The message carries the count of reported users and the day rule, and uses a different
        // text when nobody matched.
        inactiveUsers.setDays(days);
        inactiveUsers.setUsers(users);
        if (users.size() > 0) {
            inactiveUsers.setMessage(i18n.getText("com.renradex.plugins.optimizer.users.not.logged.in.desc", users.size(), days));
        } else {
            inactiveUsers.setMessage(i18n.getText("com.renradex.plugins.optimizer.no.users.not.logged.in.desc", days));
        }
        log.debug("{} has been disabled with not login for {} days.", users.size(), days);
        return inactiveUsers;

    }

    /**
     * get date by offset days and return json data for activity graph
     *
     * @param offset
     * @return json chart data of daily activity summaries since the offset date
     */
    @Override
    public JSONObject activityChart(String application, Integer offset) {
        log.debug("activityChart({}) has been called", offset);
        log.debug("today is {}", new Date());
        // offset is negated so a positive number of days looks back: offset 7 gives midnight seven
        // days ago as the first date shown.
        Date startDate = this.getOffsetDate(offset * -1);
        JSONObject activityChartData = new JSONObject();
        JSONArray columnsLists = new JSONArray();
        JSONObject type = new JSONObject();
        List<String> timeseries = new ArrayList<String>();
        List<String> activeUsers = new ArrayList<String>();
        List<String> loginCounts = new ArrayList<String>();
        List<String> maxLicenses = new ArrayList<String>();
        timeseries.add("x");
        maxLicenses.add(i18n.getText("com.renradex.plugins.chart.legend.max.license"));
        loginCounts.add(i18n.getText("com.renradex.plugins.chart.legend.user.activity"));
        activeUsers.add(i18n.getText("com.renradex.plugins.chart.legend.active.user"));

        // Rows are sorted by the quoted DATE column, so every series below lists values in date
        // order, aligned with the x labels.
        ActivitySummary[] activitySummaries = ao.find(ActivitySummary.class,
                Query.select().where("DATE >= ? and APPLICATION = ?", startDate, application).order("\"DATE\""));
        // Each column list starts with its legend or axis label, followed by one value per summary
        // row.
        Integer maxLicenseCount = 0;
        for (ActivitySummary activity : activitySummaries) {
            String date = sdf.format(activity.getDate());
            // Null counts in a row are charted as 0.
            Integer activeUserCount = activity.getActiveUserCount() == null ? 0 : activity.getActiveUserCount();
            // This variable is overwritten on every row, so after the loop it holds the latest
            // row's license limit.
            maxLicenseCount = activity.getMaxLicenseUserCount() == null ? 0 : activity.getMaxLicenseUserCount();
            Integer loginCount = activity.getLoginCount() == null ? 0 : activity.getLoginCount();
            timeseries.add(date);
            activeUsers.add(String.valueOf(activeUserCount));

            maxLicenses.add(String.valueOf(maxLicenseCount));
            loginCounts.add(String.valueOf(loginCount));
        }
        // The max-license series is included only when that latest row's limit is above 0; an
        // unlimited license stored as -1 or an empty result leaves it out.
        if (maxLicenseCount > 0) {
            columnsLists.put(maxLicenses);
        }
        columnsLists.put(activeUsers);
        columnsLists.put(loginCounts);
        columnsLists.put(timeseries);
        try {
            // The max-license series is drawn as a line and the active-user series as an area,
            // while the chart's default type for the rest is bar; errors while building the object
            // are ignored.
            type.put(i18n.getText("com.renradex.plugins.chart.legend.max.license"), "line");
            type.put(i18n.getText("com.renradex.plugins.chart.legend.active.user"), "area");
            activityChartData.put("types", type);
            activityChartData.put("type", "bar");
            activityChartData.put("x", "x");
            activityChartData.put("columns", columnsLists);
        } catch (Exception e) {
        }

        return activityChartData;

    }

    /**
     * get Date object as current date with offset.
     *
     * @param offset
     * @return java.util.Date object after offset days
     */
    @Override
    public Date getOffsetDate(Integer offset) {
        log.debug("getOffsetDate({}) has been called", offset);
        // Both steps use the default time zone: the current day is truncated to 00:00 and then
        // offset days are added, so offset -7 on any day gives 00:00 on the same weekday a week
        // earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.getStartTimeOfDay(new Date()));
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /**
     * grep start date with 00:00, using Calendar Object
     *
     * @param date current Date
     * @return start time of current Date
     */
    public Date getStartTimeOfDay(Date date) {
        log.debug("getStartTimeOfDay({}) has been called", date);
        // Calendar.getInstance uses the default zone and locale, so midnight here is local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startTimeOfDay = calendar.getTime();
        log.debug("getStartTimeOfDay({}) = {}", date, startTimeOfDay);
        return startTimeOfDay;
    }

    /**
     * grep end date with 23:59:59.999, using Calendar Object
     *
     * @param date current Date
     * @return end time of current Date
     */
    public Date getEndTimeOfDay(Date date) {
        log.debug("getEndTimeOfDay({}) has been called", date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Paired with getStartTimeOfDay, this gives the inclusive bounds of one local day used by
        // the activity queries.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date endTimeOfDay = calendar.getTime();
        log.debug("getEndTimeOfDay({}) = {}", date, endTimeOfDay);
        return endTimeOfDay;
    }

    /**
     * disable user from Jira level
     *
     * @param user
     */
    public void disableUser(ApplicationUser user) {
        // Initialise new user builder for existing user
        final ApplicationUser updatedUser = userService.newUserBuilder(user).active(false).build(); // set true to activate user

        // Create validation result
        UserService.UpdateUserValidationResult validationResult = userService.validateUpdateUser(updatedUser);

        // Check user validation result
        if (validationResult.isValid()) {
            // The update is applied only when validation passes; a failed validation is logged and
            // the user stays active.
            userService.updateUser(validationResult); // action to deactivate user
        } else {
            log.error("Deactivation of user failed:" + validationResult.getErrorCollection());
        }
    }

    /**
     * active an inactive user.
     *
     * @param user application user
     */
    @Override
    public void activeUser(ApplicationUser user) {
        log.debug("activeUser({user})");
        // check if user active already or not
        if (user.isActive()) {
            return;
        }
        final ApplicationUser updatedUser = userService.newUserBuilder(user).active(true).build();
        userManager.updateUser(updatedUser);

    }

    /**
     * get remaining seats for selected Application.
     *
     * @param applicationKey
     * @return remaining license seats as number
     */
    @Override
    public int getRemainingSeatsByApplication(ApplicationKey applicationKey) {
        // Worked example: 50 seats with 45 consuming gives 5 remaining.
        int consumingSeats = this.countLicenseConsumingUsers(applicationKey);
        JiraLicense jiraLicense = this.getLicense(applicationKey);
        int maximumSeats = jiraLicense.getMaximumNumberOfUsers();
        // A limit of -1 marks an unlimited license, reported as the fixed large value 99999999 so
        // that callers testing for seats above 0 always pass.
        if (maximumSeats == -1) {
            return 99999999;
        }
        // Seat use over the limit is clamped to 0 rather than returning a negative number.
        if (consumingSeats > maximumSeats) {
            return 0;
        }
        return maximumSeats - consumingSeats;
    }

    /**
     * get remaining seats for selected group.
     *
     * @param groupname
     * @return remaining capacity of license seats.
     */
    @Override
    public int getRemainingSeatsByGroup(String groupname) {
        // Result is the largest remaining-seat count among the applications whose roles include
        // the group; a group with no application role yields 0.
        int seats = 0;
        Group group = groupManager.getGroup(groupname);
        Set<ApplicationRole> applicationRoles = applicationRoleManager.getRolesForGroup(group);
        // For example, a group in the roles of application A with 5 seats left and application B
        // with 12 left reports 12.
        for (ApplicationRole role : applicationRoles) {
            Set<Group> roleGroups = role.getGroups();
            if (roleGroups.contains(group)) {
                int remainingSeats = this.getRemainingSeatsByApplication(role.getKey());
                if (remainingSeats > seats) {
                    seats = remainingSeats;
                }
            }
        }
        return seats;
    }


    // Rebuilds the per-day, per-application summaries for the last offsetDays days from the
    // ActivityDetail rows; the login count stored is the number of distinct users seen that day
    // for that application.
    @Override
    public void reCalculateActivitySummary(final Integer offsetDays) {
        // starting with current time
        Date today = new Date();
        // if 0 = today, nothing happen
        if (offsetDays == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offsetDays * -1);

        // offsetDays 3 gives today, yesterday and the day before, each at local midnight; a
        // negative value yields no days and so no work.
        List<Date> recentDays = this.getRecentDays(offsetDays);
        for (Date date : recentDays) {
            // The full-day bounds catch detail rows for that day whatever their time of day.
            final Date start = this.getStartTimeOfDay(date);
            final Date end = this.getEndTimeOfDay(date);
            // nothing will be saved if no activity recorded at this date
            ActivityDetail[] activityDetails = ao.find(ActivityDetail.class, Query.select()
                    .where("DATE >= ? and DATE <= ?", start, end));
            // Groups the day's detail rows by application into sets of usernames, so a user
            // recorded twice for the same application and day counts once.
            Map<String, Set<String>> appToUsers = new HashMap<String, Set<String>>();
            for (ActivityDetail d : activityDetails) {
                appToUsers.computeIfAbsent(d.getApplication(), k -> new HashSet<>()).add(d.getUser());
            }
            for (Map.Entry<String, Set<String>> entry : appToUsers.entrySet()) {
                final String application = entry.getKey();
                // The stored application string must be a valid application key, or valueOf throws
                // and ends the recalculation.
                final ApplicationKey applicationKey = ApplicationKey.valueOf(application);
                final Integer count = entry.getValue().size();
                // Existing summaries for this day and application are looked up with the same day
                // bounds, so a row stored at any time that day is found.
                ActivitySummary[] activitySummaries = ao.find(ActivitySummary.class, Query.select()
                        .where("DATE >= ? and DATE <= ? and APPLICATION = ?", start, end, application));
                if (activitySummaries.length > 0) {
                    // activity exists, update activity and return
                    for (ActivitySummary activitySummary : activitySummaries) {
                        // The login count is always replaced with the new distinct-user count.
                        activitySummary.setLoginCount(count);
                        // refresh license counts when missing or when only today is recalculated
                        if (activitySummary.getActiveUserCount() == null
                                || activitySummary.getMaxLicenseUserCount() == null
                                || offsetDays == 1) {
                            // License figures are the current license limit and seat use at the
                            // time of recalculation, not values from the day being summarized;
                            // they are refreshed only when missing or when only today is
                            // recalculated.
                            activitySummary.setMaxLicenseUserCount(this.getLicense(applicationKey).getMaximumNumberOfUsers());
                            activitySummary.setActiveUserCount(this.countLicenseConsumingUsers(applicationKey));
                        }
                        activitySummary.save();
                    }
                    // Moves on to the next application without creating a new row.
                    continue;
                }
                // A missing summary is created inside an Active Objects transaction, dated at the
                // day's midnight.
                ActivitySummary summary = ao.executeInTransaction(new TransactionCallback<ActivitySummary>() {
                    @Override
                    public ActivitySummary doInTransaction() {
                        ActivitySummary userActivity = ao.create(ActivitySummary.class, new DBParam[0]);
                        userActivity.setDate(start);
                        userActivity.setLoginCount(count);
                        userActivity.setApplication(application);
                        // As in the update branch, the limit and seat use stored are the values at
                        // recalculation time.
                        userActivity.setMaxLicenseUserCount(getLicense(applicationKey).getMaximumNumberOfUsers());
                        userActivity.setActiveUserCount(countLicenseConsumingUsers(applicationKey));
                        userActivity.save();
                        log.debug("Success to add addon to AO: {}", userActivity.getID());
                        return userActivity;
                    }
                });


            }
        }


    }

    /**
     * add login of user to activity record.
     *
     * @param application
     * @param date
     * @param user
     */
    @Override
    public void updateUserActivity(String application, Date date, String user) {
        log.debug("updateUserActivity({},{}) HAS BEEN CALLED", sdf.format(date), user);
        ApplicationKey applicationKey = ApplicationKey.valueOf(application);
        // Dates are reduced to local midnight, so every login on the same day maps to the same
        // detail key.
        final Date activityDate = this.getStartTimeOfDay(date);

        // The exact DATE match works because this method only ever stores midnight values.
        ActivityDetail[] activityDetails = ao.find(ActivityDetail.class, Query.select()
                .where("DATE = ? and USER = ? and APPLICATION = ?", activityDate, user, application));
        // An existing row ends the call, keeping at most one detail row per user, application and
        // day for calls made through this method.
        if (activityDetails.length > 0) {
            log.debug("DATE: {}, USER: {} EXISTS", activityDate, user);
            return;
        }
        try {

            log.debug("CREATE summaryDetails FOR DATE {},USER {} ", activityDate, user);


            // The row is created in its own transaction; a failure is logged and the login is not
            // recorded.
            ActivityDetail detail = ao.executeInTransaction(new TransactionCallback<ActivityDetail>() {
                @Override
                public ActivityDetail doInTransaction() {
                    ActivityDetail userActivity = ao.create(ActivityDetail.class, new DBParam[0]);
                    userActivity.setDate(activityDate);
                    userActivity.setUser(user);
                    userActivity.setApplication(application);
                    userActivity.save();
                    log.debug("Success to add addon to AO: {}", userActivity.getID());
                    return userActivity;

                }
            });

        } catch (Exception e) {
            log.error("Failed to add addon to AO: {}", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * check if user has any roles
     *
     * @param username
     * @return Boolean
     */
    @Override
    public boolean isUserHasAnyApplications(String username) {

        ApplicationUser user = this.getUserByName(username);
        try {
            // Any exception from the role check is treated as no application access.
            return applicationRoleManager.hasAnyRole(user);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * get application roles of user
     *
     * @param user
     * @return List<ApplicationKey>
     */
    @Override
    public List<ApplicationKey> getUserApplications(ApplicationUser user) {
        // Application keys of all roles the user currently holds, with no duplicates since the
        // roles come from a set.
        Set<ApplicationRole> applicationRoles = applicationRoleManager.getRolesForUser(user);
        List<ApplicationKey> applicationKeys = new ArrayList<ApplicationKey>();
        for (ApplicationRole role : applicationRoles) {
            applicationKeys.add(role.getKey());
        }
        return applicationKeys;
    }

    /**
     * initiate login activity with last login of all current users
     */
    @Override
    public void InitLoginActivity() {
        ActivityDetail[] activityDetails = ao.find(ActivityDetail.class);

        // Seeding happens only when the detail table is empty, so later calls have no effect once
        // any activity has been recorded.
        if (activityDetails.length == 0) {
            // no activity recorded yet, seed it from the last login of all users
            LoginManager loginManager = ComponentAccessor.getComponent(LoginManager.class);
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            JiraServiceContextImpl context = new JiraServiceContextImpl(currentUser, new SimpleErrorCollection());
            // Users are listed through a context built for the currently logged-in user, with an
            // empty query that returns all users.
            List<ApplicationUser> allUsers = userSearchService.findUsersAllowEmptyQuery(context, "");
            for (ApplicationUser user : allUsers) {
                // Seeding uses each user's current application roles, not the roles held at the
                // time of that last login.
                List<ApplicationKey> applicationKeyList = getUserApplications(user);
                String username = user.getName();
                LoginInfo loginInfo = loginManager.getLoginInfo(username);
                Date lastLoginDate = null;
                // A user with no usable last-login time throws here and is skipped, so only users
                // who have logged in get a seed row.
                try {
                    // will throw exception if lastLoginTime is null
                    lastLoginDate = new Date(loginInfo.getLastLoginTime());
                    // One detail row per application is written at the day of the last login, each
                    // passing updateUserActivity's duplicate check.
                    for (ApplicationKey application : applicationKeyList) {
                        updateUserActivity(application.toString(), lastLoginDate, username);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * clean old activity away from defined offset days
     *
     * @param offsetDays
     */
    @Override
    public void cleanOldLoginActivity(Integer offsetDays) {
        // The cutoff is the current time minus offsetDays, not midnight, and only detail rows are
        // deleted; summary rows are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offsetDays * -1);
        ao.deleteWithSQL(ActivityDetail.class, "DATE < ?", calendar.getTime());
    }

    /**
     * get all active/inactive users with application roles, organize pagination
     *
     * @param page
     * @param perPage
     * @return json object response with total and user list.
     */
    @Override
    public JSONObject getAllUserActivity(Integer page, Integer perPage, String query, String application, String status) {
        JSONObject response = new JSONObject();
        JSONObject results = new JSONObject();
        // Users of licensed role groups matching the query and status; the Crowd search caps this
        // at 100 users.
        JSONArray allUsers = this.getUsers(query, 10000, status, false);
        // With an application given, only the users of that application are listed and counted.
        if (StringUtils.isNotEmpty(application)) {
            // The application string must be a valid key; each user's current roles are then
            // checked for it.
            ApplicationKey applicationKey = ApplicationKey.valueOf(application);
            JSONArray applicationUsers = new JSONArray();
            for (int u = 0; u < allUsers.length(); u++) {
                try {
                    User user = (User) allUsers.get(u);
                    if (getUserApplications(userManager.getUserByName(user.getName())).contains(applicationKey)) {
                        applicationUsers.put(user);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            allUsers = applicationUsers;
        }
        LoginManager loginManager = ComponentAccessor.getComponent(LoginManager.class);
        JSONArray outputUsers = new JSONArray();
        Integer totalSize = allUsers.length();
        // Ceiling division: 45 users at 20 per page gives 2 full pages plus 1 partial page, so 3;
        // perPage must be above 0 or this line throws.
        Integer totalPages = totalSize / perPage + (totalSize % perPage == 0 ? 0 : 1);
        Integer startAt = 0;
        Integer endAt = 0;

        try {
            // Pages are 1-based: page 2 with perPage 20 gives indexes 20 up to 40. A null page or
            // perPage throws on unboxing, is caught, and leaves both bounds at 0, so no users are
            // output.
            startAt = page * perPage - perPage;
            endAt = page * perPage;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        // The end is clipped to the list size, and a page past the last leaves startAt at or above
        // endAt, giving an empty page.
        if(endAt > totalSize)
            endAt = totalSize;

        for (int p = startAt; p < endAt; p++) {
            try {
                User user = (User) allUsers.get(p);
                JSONObject userJSONObject = new JSONObject();
                ApplicationUser jiraUser = userManager.getUserByName(user.getName());

                userJSONObject.put("username", user.getName());
                userJSONObject.put("fullName", user.getDisplayName());
                userJSONObject.put("email", user.getEmailAddress());
                userJSONObject.put("active", user.isActive());
                // Application keys and the avatar URL are added per user, so each entry costs
                // several lookups.
                userJSONObject.put("applications", (Object) this.getUserApplications(jiraUser));
                userJSONObject.put("avatar", this.getUserAvatar(user.getName()));
                LoginInfo loginInfo = loginManager.getLoginInfo(user.getName());
                Date lastLoginDate = null;
                try {
                    // will throw exception if lastLoginTime is null
                    lastLoginDate = new Date(loginInfo.getLastLoginTime());
                } catch (Exception e) {
                }
                // Users with no recorded login get an empty string instead of a date.
                if (lastLoginDate == null) {
                    userJSONObject.put("lastLoginDate", "");
                } else {
                    userJSONObject.put("lastLoginDate", lastLoginDate);
                }

                Date userCreationDate = null;
                try {
                    // use user create date
                    log.debug("user {} never login, check user creation date", user.getName());
                    // The creation date is read for every listed user, whether or not they ever
                    // logged in, and is null when the lookup fails.
                    TimestampedUser tuser = (TimestampedUser) crowdService.getUser(user.getName());
                    userCreationDate = tuser.getCreatedDate();
                } catch (Exception e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }

                userJSONObject.put("creationDate", userCreationDate);

                outputUsers.put(userJSONObject);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        log.debug("TOTAL RESULTS SIZE IS  {}", totalSize);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // totalRecords and totalPages describe the whole filtered list, while users holds only
            // the requested page.
            results.put("totalRecords", totalSize);
            results.put("totalPages", totalPages);
            results.put("users", outputUsers);
            // response status
            response.put("data", results);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return response;
    }

    @Override
    public void autoLogin(ApplicationUser user) {
        // A non-null error map means the plugin's own license check failed; its message is logged
        // and auto login does nothing.
        Map<String, String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
        if (licenseError != null) {
            log.error(licenseError.get("message"));
            return;
        }

        if (allowAutoLogin(user.getUsername())) {
            log.debug("auto active is enabled and user {username} in login control groups");
            // Every license-access group is handled in turn, so a user can be added to several
            // groups in one call.
            List<String> licenseAccessGroups = this.getLicenseAccessGroups();
            for (String group : licenseAccessGroups) {
                // Membership is granted first and only when the group still has seats; the seat
                // check below is made after that attempt.
                addUserToTargetGroup(user, group);
                int remainingSeats = getRemainingSeatsByGroup(group);
                // Reactivation needs spare seats in at least one of the group's applications and
                // happens at most once, since activeUser returns early for active users.
                if (remainingSeats > 0 && !user.isActive()) {
                    activeUser(user);
                }
            }
        }
    }

    @Override
    public void addUserToTargetGroup(ApplicationUser appUser, String groupname) {
        String userName = appUser.getUsername();
        try {
            Group targetGroup = groupManager.getGroup(groupname);
            // Existing members are left alone, and a new member is added only when
            // getRemainingSeatsByGroup is above 0, so a group with no application role never
            // receives users here.
            boolean isTarget = crowdService.isUserMemberOfGroup(userName,groupname);
            if(!isTarget) {
                int remainingSeats = getRemainingSeatsByGroup(groupname);
                if(remainingSeats > 0)
                {
                    // Lookup or add failures are logged with their stack trace and not rethrown.
                    groupManager.addUserToGroup(appUser, targetGroup);
                }
            }
        }catch (Exception e) {
            log.error("addUserToTargetGroup : ", e);
        }
    }

    /**
     * get users of the first group holding the JIRA administer permission
     *
     * @return Collection<ApplicationUser>, or null if no such group exists
     */
    @Override
    public Collection<ApplicationUser> getAdministratorUsers() {
        GlobalPermissionKey key = GlobalPermissionKey.SYSTEM_ADMIN;
        // Only groups holding ADMINISTER are consulted.
        Collection<Group> adminGroups = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.ADMINISTER);
        Iterator iterator = adminGroups.iterator();
        // Only the first group the collection yields is used, so administrators in other
        // ADMINISTER groups are not returned; null is returned when no group holds the permission.
        if (iterator.hasNext()) {
            Group group = (Group) iterator.next();
            return groupManager.getUsersInGroup(group);
        }
        return null;
    }

    private List<Date> getRecentDays(int days) {
        List<Date> recentDates = new ArrayList<>();

        // The index starts at 0, so today is the first entry and days values of 0 or less give an
        // empty list.
        for (int i = 0; i < days; i++) {
            LocalDate localDate = LocalDate.now().minusDays(i);
            // Each day's start is taken in the default zone, matching the Calendar-based day
            // bounds used elsewhere in the class.
            Date date = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            recentDates.add(date);
        }

        return recentDates;
    }

}
