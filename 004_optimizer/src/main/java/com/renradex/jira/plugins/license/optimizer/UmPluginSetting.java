/*
 * Reads and writes the optimizer's rule settings in Jira's global plugin settings store, one key
 * per rule taken from UmPluginConstants.OptimizerRule. Group and user list setters filter entries
 * through GroupManager or UserManager before writing. Flag setters fold any value into "true" or
 * "false", and the date setter checks that its text is a yyyy-MM-dd date. Getters catch exceptions
 * caused by bad stored data: list and integer getters remove the unreadable key and return null,
 * the rule-day and threshold getters write and return a default, and flag and date getters return
 * an empty string. Every method works on the single pluginSettings store.
 */
package com.renradex.jira.plugins.license.optimizer;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class UmPluginSetting
{
    private static Logger log = LoggerFactory.getLogger(UmPluginSetting.class);

    /**
     * DateTimeFormatter is immutable and thread-safe, so this one instance serves every call of
     * setNextNotificationDate; text in any other layout fails to parse.
     */
    private final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyy-MM-dd");   
    /**
     * Global settings store that every getter and setter reads and writes; replacing it through
     * setPluginSettings redirects all later calls.
     */
    private PluginSettings pluginSettings;
    private PluginSettingsFactory pluginSettingsFactory;
    private PluginAccessor pluginAccessor;
    private UserManager userManager;
    private GroupManager groupManager;

    /**
     * Obtains the global settings once at construction, so the store stays fixed unless
     * setPluginSettings swaps it.
     */
    @Inject
    public UmPluginSetting(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport PluginAccessor pluginAccessor,
                           @ComponentImport UserManager userManager,
                           @ComponentImport GroupManager groupManager
                              )
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginAccessor = pluginAccessor;
        this.userManager = userManager;
        this.groupManager = groupManager;
    }

    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }   

    /**
     * The list and integer getters call this to drop a value they could not read, so the next read
     * finds a missing key and returns null instead of failing the same way again.
     */
    public void deleteKey(String key)
    {
        pluginSettings.remove(key);
    }
      
    /**
     * Returns null when the key is absent. If the stored value is not a List, the cast throws
     * ClassCastException, the key is removed and null is returned. Element types are not checked
     * here because of erasure, so a non-String element would only fail where the caller uses it.
     */
    public List<String> getExcludeGroups()
    {   
        String key = UmPluginConstants.OptimizerRule.EXCLUDE_GROUPS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e)
        {
            deleteKey(key);
            return null;
        }
    }    
  
    /**
     * The list must not be null, because the loop would throw before reaching any try block. For
     * example, ["dev", "", "ghost"] with only dev existing stores ["dev", ""].
     */
    public void setExcludeGroups(List<String> groups)
    {   
        String key = UmPluginConstants.OptimizerRule.EXCLUDE_GROUPS.getKey();
        List<String> validGroups = new ArrayList<String>();
        for (String group : groups )
        {
            try
            {
                // Existing groups and the empty entry are kept
                if (this.groupManager.getGroup(group) != null || "".equals(group))
                {
                    validGroups.add(group);
                }
            }
            catch (Exception e)
            {
                // A lookup that throws drops only that entry, and the loop goes on with the rest.
                log.error("group {} is not valid", group);
                log.error(e.getMessage());
            }
        }
        try
        {
            // Only a non-empty result is written, so an empty input, or one with only unknown
            // groups, leaves the earlier stored value in place; this setter therefore cannot clear
            // the key.
            if (validGroups.size() > 0)
            { 
                pluginSettings.put(key, validGroups);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }   
   
    /**
     * Same read contract as getExcludeGroups: null when the key is absent, and the key is removed
     * and null returned when the stored value is not a List.
     */
    public List<String> getExcludeUsers()
    {     
        log.debug("getExcludeUsers has been called");
        String key = UmPluginConstants.OptimizerRule.EXCLUDE_USERS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e)
        {
            log.debug("Failed to get ExcludeUsers form pluginsetting");
            log.error(e.getMessage());
            deleteKey(key);
            return null;
        }
    }
    
    /**
     * Keeps names for which UserManager returns a profile. Unlike the group setters, the filtered
     * list is written even when empty, so an empty input or one with only unknown names clears the
     * stored exclusions. An exception from the write is caught and ignored.
     */
    public void setExcludeUsers(List<String> users)
    {    
        log.debug("setExcludeUsers has been called");
        String key = UmPluginConstants.OptimizerRule.EXCLUDE_USERS.getKey();
        List<String> validUsers = new ArrayList<String>();
        for (String user : users )
        {
            try
            {
                if (this.userManager.getUserProfile(user) != null)
                {
                    validUsers.add(user);
                }
            }
            catch (Exception e)
            {
                log.error("user {} is not valid", user);
            }
        }
        try
        {
            pluginSettings.put(key, validUsers);
        }
        catch (Exception e)
        {
           
        }
    }     

    /**
     * A missing key makes get return null and toString throw, which lands in the catch. There the
     * default is written back so later reads find a stored value, and the same default is
     * returned. The default is the string returned by DEFAULT_RULE_DAYS.getKey().
     */
    public String getRuleDays()
    {     
        log.debug("getRuleDays has been called");
        String key = UmPluginConstants.OptimizerRule.RULE_DAYS.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            log.debug("Failed to get ruleDays, reset to default days");
            pluginSettings.put(key, UmPluginConstants.OptimizerRule.DEFAULT_RULE_DAYS.getKey());
            return UmPluginConstants.OptimizerRule.DEFAULT_RULE_DAYS.getKey();
        }
    }
    
    /**
     * Stores the text as given, without checking that it is a number. It tries to store the
     * default only when the first write throws, and an exception from that second write is not
     * caught.
     */
    public void setRuleDays(String days)
    {    
        log.debug("setRuleDays has been called");
        String key = UmPluginConstants.OptimizerRule.RULE_DAYS.getKey();
        try
        {
            pluginSettings.put(key, days);
        }
        catch (Exception e)
        {
            log.debug("Failed to set ruleDays, reset to default days");
            pluginSettings.put(key, UmPluginConstants.OptimizerRule.DEFAULT_RULE_DAYS.getKey());
        }
    }  

    /**
     * Generic form of the list getters for any key, with the same rule: null when absent, key
     * deleted on a value that is not a List.
     */
    public List<String> getList(String key)
    {     
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e) 
        {
            deleteKey(key);
            return null;
        }
        
    }

    /**
     * Returns null for a missing key, because toString on the null value throws. Unlike getList,
     * it leaves the stored value in place when it fails.
     */
    public String getString(String key)
    {     
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e) 
        {
            log.error(e.getMessage());
            return null;
        }
        
    }

    /**
     * Parses the stored value's text as a decimal int. For example, a stored "30" gives 30, while
     * "30 days" throws NumberFormatException, so the key is deleted and null returned. A missing
     * key also yields null.
     */
    public Integer getInteger(String key)
    {     
        try {
            return Integer.parseInt(pluginSettings.get(key).toString());
        }
        catch (Exception e)
        {
            deleteKey(key);
            return null;
        }
    }


    /**
     * Same read contract as getExcludeGroups, for the AUTO_LOGIN_LOGIN_CONTROL_GROUPS key.
     */
    public List<String> getLoginControlGroups()
    {     
        log.debug("getLoginControlGroups has been called");
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_LOGIN_CONTROL_GROUPS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e)
        {
            log.debug("Failed to get ExcludeUsers form pluginsetting");
            log.error(e.getMessage());
            deleteKey(key);
            return null;
        }
    }

    /**
     * Same filtering and non-empty write rule as setExcludeGroups, for the
     * AUTO_LOGIN_LOGIN_CONTROL_GROUPS key.
     */
    public void setLoginControlGroups(List<String> groups)
    {    
        log.debug("setLoginControlGroups has been called");
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_LOGIN_CONTROL_GROUPS.getKey();
        List<String> validGroups = new ArrayList<String>();
        for (String group : groups )
        {
            try
            {
                if (this.groupManager.getGroup(group) != null || "".equals(group))
                {
                    validGroups.add(group);
                }
            }
            catch (Exception e)
            {
                log.error("group {} is not valid", group);
                log.error(e.getMessage());
            }
        }
        try
        {
            if (validGroups.size() > 0)
            { 
                pluginSettings.put(key, validGroups);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }

    /**
     * Same read contract as getExcludeGroups, for the AUTO_LOGIN_LICENSE_ACCESS_GROUPS key.
     */
    public List<String> getLicenseAccessGroups()
    {     
        log.debug("getLicenseAccessGroups has been called");
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_LICENSE_ACCESS_GROUPS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e)
        {
            log.debug("Failed to get ExcludeUsers form pluginsetting");
            log.error(e.getMessage());
            deleteKey(key);
            return null;
        }
    }

    /**
     * Same filtering and non-empty write rule as setExcludeGroups; an all-invalid input keeps the
     * previous groups.
     */
    public void setLicenseAccessGroups(List<String> groups)
    {    
        log.debug("setLoginControlGroups has been called");
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_LICENSE_ACCESS_GROUPS.getKey();
        List<String> validGroups = new ArrayList<String>();
        for (String group : groups )
        {
            try
            {
                if (this.groupManager.getGroup(group) != null || "".equals(group))
                {
                    validGroups.add(group);
                }
            }
            catch (Exception e)
            {
                log.error("group {} is not valid", group);
                log.error(e.getMessage());
            }
        }
        try
        {
            if (validGroups.size() > 0)
            { 
                pluginSettings.put(key, validGroups);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }

    /**
     * Mirrors setRuleDays for the NOTIFICATION_THRESHOLD key. It falls back to the
     * DEFAULT_NOTIFICATION_THRESHOLD string only when the first write throws.
     */
    public void setNotificationThreshold(String threshold)
    {    
        log.debug("setRuleDays has been called");
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_THRESHOLD.getKey();
        try
        {
            pluginSettings.put(key, threshold);
        }
        catch (Exception e)
        {
            log.debug("Failed to set ruleDays, reset to default days");
            pluginSettings.put(key, UmPluginConstants.OptimizerRule.DEFAULT_NOTIFICATION_THRESHOLD.getKey());
        }
    }

    /**
     * Mirrors getRuleDays: on a missing or unreadable value it stores the
     * DEFAULT_NOTIFICATION_THRESHOLD string and returns it.
     */
    public String getNotificationThreshold()
    {     
        log.debug("getRuleDays has been called");
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_THRESHOLD.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            log.debug("Failed to get ruleDays, reset to default days");
            pluginSettings.put(key, UmPluginConstants.OptimizerRule.DEFAULT_NOTIFICATION_THRESHOLD.getKey());
            return UmPluginConstants.OptimizerRule.DEFAULT_NOTIFICATION_THRESHOLD.getKey();
        }
    }

    /**
     * Same read contract as getExcludeGroups, for the NOTIFICATION_USERS key.
     */
    public List<String> getMailUsers()
    {     
        log.debug("getMailUsers has been called");
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_USERS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e)
        {
            log.debug("Failed to get getMailUsers form pluginsetting");
            log.error(e.getMessage());
            deleteKey(key);
            return null;
        }
    }

    /**
     * Filters like setExcludeUsers and writes even an empty result, so unknown names alone clear
     * the stored recipients.
     */
    public void setMailUsers(List<String> users)
    {    
        log.debug("setMailUsers has been called");
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_USERS.getKey();
        List<String> validUsers = new ArrayList<String>();
        for (String user : users )
        {
            try
            {
                if (this.userManager.getUserProfile(user) != null)
                {
                    validUsers.add(user);
                }
            }
            catch (Exception e)
            {
                log.error("user {} is not valid", user);
            }
        }
        try
        {
            pluginSettings.put(key, validUsers);
        }
        catch (Exception e)
        {
           
        }
    } 

    /**
     * Same read contract as getExcludeGroups, but it logs nothing before deleting an unreadable
     * value.
     */
    public List<String> getMailGroups()
    {     
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_GROUPS.getKey();
        try {
            return (List<String>) pluginSettings.get(key);
        }
        catch (Exception e) 
        {
            deleteKey(key);
            return null;
        }
        
    }

    /**
     * Same filtering and non-empty write rule as setExcludeGroups, for the NOTIFICATION_GROUPS
     * key.
     */
    public void setMailGroups(List<String> groups)
    {    
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_GROUPS.getKey();
        List<String> validGroups = new ArrayList<String>();
        for (String group : groups )
        {
            try
            {
                if (this.groupManager.getGroup(group) != null || "".equals(group))
                {
                    validGroups.add(group);
                }
            }
            catch (Exception e)
            {
                log.error("group {} is not valid", group);
                log.error(e.getMessage());
            }
        }
        try
        {
            if (validGroups.size() > 0)
            { 
                pluginSettings.put(key, validGroups);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }

    /**
     * Only the exact text "true" is kept, so "TRUE", "yes" or "" are all stored as "false". A null
     * argument throws NullPointerException from equals before anything is written.
     */
    public void setJobEnabled(String jobEnabled)
    {      
        String key = UmPluginConstants.OptimizerRule.JOB_ENABLED.getKey();
        if (!jobEnabled.equals("true"))
        {
            jobEnabled = "false";
        }
        pluginSettings.put(key, jobEnabled);
    }

    /**
     * Returns "" rather than null when the key is missing, so callers can tell an unset flag from
     * a stored "false".
     */
    public String getJobEnabled()
    {     
        String key = UmPluginConstants.OptimizerRule.JOB_ENABLED.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e) 
        {
            return "";
        }
    }

    /**
     * Same normalisation as setJobEnabled: any text other than "true" is stored as "false".
     */
    public void setNotificationEnabled(String value)
    {     
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_ENABLE.getKey();
        if (!value.equals("true"))
        {
            value = "false";
        }
        pluginSettings.put(key, value);
    }



    /**
     * Returns "" when the key is missing, otherwise the stored text.
     */
    public String getAutoLoginEnabled()
    {     
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_ENABLE.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e) 
        {
            return "";
        }
    }

    /**
     * Same normalisation as setJobEnabled, for the AUTO_LOGIN_ENABLE key.
     */
    public void setAutoLoginEnabled(String value)
    {     
        String key = UmPluginConstants.OptimizerRule.AUTO_LOGIN_ENABLE.getKey();
        if (!value.equals("true"))
        {
            value = "false";
        }
        pluginSettings.put(key, value);
    }

    /**
     * Returns "" when the key is missing, otherwise the stored text.
     */
    public String getNotificationEnabled()
    {     
        String key = UmPluginConstants.OptimizerRule.NOTIFICATION_ENABLE.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e) 
        {
            return "";
        }
    }

    /**
     * Returns the stored date text, or "" when the key is unset.
     */
    public String getNextNotificationDate()
    {     
        String key = UmPluginConstants.OptimizerRule.NEXT_NOTIFICATION_DATE.getKey();
        try {
            return pluginSettings.get(key).toString();
        }
        catch (Exception e) 
        {
            return "";
        }
    }

    /**
     * The text is checked by parsing it with sdf; any exception from parsing replaces it with ""
     * before the write. The write happens in every case, so bad input clears a previously stored
     * date.
     */
    public void setNextNotificationDate(String value)
    {     
        String key = UmPluginConstants.OptimizerRule.NEXT_NOTIFICATION_DATE.getKey();

        // Values that are not yyyy-MM-dd dates are stored as empty
        try
        {
            LocalDate date = LocalDate.parse(value, sdf);
            if (date == null)
            {
                value = "";
            }
        }
        catch (Exception e)
        {
            value = "";
            log.error(e.getMessage());
        }   
        pluginSettings.put(key, value);
    }

    /**
     * Writes any list under any key with no filtering, unlike the named setters.
     */
    public void set(String key, List<String> value)
    {     
        pluginSettings.put(key, value);
    }

    /**
     * Removes only the EXCLUDE_GROUPS, EXCLUDE_USERS and RULE_DAYS keys; notification, job and
     * auto-login settings stay stored. After this, the next getRuleDays call writes the default
     * back.
     */
    public void clearPluginSettings()
    {
        this.pluginSettings.remove(UmPluginConstants.OptimizerRule.EXCLUDE_GROUPS.getKey());
        this.pluginSettings.remove(UmPluginConstants.OptimizerRule.EXCLUDE_USERS.getKey());
        this.pluginSettings.remove(UmPluginConstants.OptimizerRule.RULE_DAYS.getKey());
    }
}
