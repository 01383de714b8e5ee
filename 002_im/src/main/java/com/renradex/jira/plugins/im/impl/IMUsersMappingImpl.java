/*
 * Resolves Jira users to user ids on the configured IM platform (wechat, dingtalk or feishu) and
 * keeps them as user properties named jira.meta.<type>. Each per-platform lookup reads that
 * property first. Only when the property is missing or empty does it ask the platform service by
 * email, mobile or username, according to the agent's mapping. Any id found is stored through
 * updateImUserIdForJiraUser, so later calls skip the remote lookup. getImNotificationUsers drives
 * this for a notification's recipients using the first IMAgent row, and getUserMappings lists
 * active users with their stored id and mobile for administration, paged from 1.
 */
package com.renradex.jira.plugins.im.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.api.IMUsersMappingService;
import com.renradex.jira.plugins.im.dingtalk.DingtalkService;
import com.renradex.jira.plugins.im.entity.IMUserMappingEntity;
import com.renradex.jira.plugins.im.feishu.FeishuService;
import com.renradex.jira.plugins.im.wechat.WechatService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named ("iMUserMappingService")
@ExportAsService ({IMUsersMappingService.class})
public class IMUsersMappingImpl implements IMUsersMappingService {
    private static final Logger log = LoggerFactory.getLogger(IMUsersMappingImpl.class);

    @ComponentImport ActiveObjects ao;
    @ComponentImport CrowdService crowdService;
    @ComponentImport UserPropertyManager userPropertyManager;
    @ComponentImport I18nResolver i18n;
    @ComponentImport UserSearchService userSearchService;
    @ComponentImport AvatarService avatarService;

    // Plugin services handed in through the constructor rather than imported from the host.
    IMNotificationService imNotificationService;
    WechatService wechatService;
    DingtalkService dingtalkService;
    FeishuService feishuService;

    @Inject
    public IMUsersMappingImpl(ActiveObjects ao, IMNotificationService imNotificationService,  UserPropertyManager userPropertyManager,  I18nResolver i18n, WechatService wechatService, DingtalkService dingtalkService,  FeishuService feishuService, UserSearchService userSearchService, AvatarService avatarService, CrowdService crowdService)
    {
        this.ao = ao;
        this.imNotificationService = imNotificationService;
        this.userPropertyManager = userPropertyManager;
        this.i18n = i18n;
        this.wechatService = wechatService;
        this.dingtalkService = dingtalkService;
        this.feishuService = feishuService;
        this.userSearchService = userSearchService;
        this.avatarService = avatarService;
        this.crowdService = crowdService;
    }

    //从用户属性中取得ImUserId，没有则按映射方式查询并保存
    private String getWechatUserId(ApplicationUser user, String usermapping) {
        // Failures while reading the property set are swallowed, so the code falls through to a
        // remote lookup; a null or empty stored value does the same.
        String userid = "";
        // get wechat userid from user properties
        try {
            userid = userPropertyManager.getPropertySet(user).getString("jira.meta.wechat");

        }catch (Exception e){

        }
        if (userid != null && userid.length() > 0 ) {
            return userid;
        }
        // if not exist, query userid and store.
        switch (usermapping) {
            // 根据邮箱匹配
            case "email": {
                userid = wechatService.getWechatUserIdByEmail(user);
                break;
            }
            // 根据手机号匹配
            case "mobile" : {
                userid = wechatService.getWechatUserIdByPhone(user);
                break;
            }
            // 根据用户名匹配
            case "username" : {
                userid = wechatService.getWechatUseridByName(user);
                break;
            }
            // An unknown mapping leaves userid empty, so nothing is stored and an empty string is
            // returned.
            default: {
                break;
            }
        }
        // Only a non-empty id is cached; an empty result is not written, so the remote lookup runs
        // again on the next call.
        if (userid.length() > 0) updateImUserIdForJiraUser(user, "wechat", userid);
        return userid;
    }

    // Same cache-then-lookup flow as the wechat variant, storing under jira.meta.dingtalk.
    private String getDingtalkUserId(ApplicationUser user, String usermapping) {
        String userid = "";
        try {
            userid = userPropertyManager.getPropertySet(user).getString("jira.meta.dingtalk");
        } catch (Exception e) {

        }
        if (userid != null && userid.length() > 0) {
            return userid;
        }
        switch (usermapping) {
            // 根据邮箱匹配
            case "email": {
                // TODO 邮箱匹配
                userid = "";
                break;
            }
            // 根据手机号匹配
            case "mobile" : {
                userid = dingtalkService.getDingtalkUserIdByPhone(user);
                break;
            }
            // 根据用户名匹配
            case "username" : {
                userid = dingtalkService.getDingtalkUseridByName(user);
                break;
            }
            default: {
                break;
            }
        }
        if (userid.length() > 0) updateImUserIdForJiraUser(user, "dingtalk", userid);
        return userid;
    }

    // Same cache-then-lookup flow, exposed publicly, caching under jira.meta.feishu.
    @Override
    public String getFeishuUserId(ApplicationUser user, String usermapping) {
        String userid = "";
        try {
            userid = userPropertyManager.getPropertySet(user).getString("jira.meta.feishu");

        }catch (Exception e){

        }
        if (userid != null && userid.length() > 0 ) {
            return userid;
        }
        switch (usermapping) {
            // 根据邮箱匹配
            case "email": {
                userid = feishuService.getFeishuUserIdByEmail(user);
                break;
            }
            // 根据手机号匹配
            case "mobile" : {
                userid = feishuService.getFeishuUserIdByPhone(user);
                break;
            }
            // 根据用户名匹配
            case "username" : {
                userid = feishuService.getFeishuUseridByName(user);
                break;
            }
            default: {
                break;
            }
        }
        if (userid.length() > 0) updateImUserIdForJiraUser(user, "feishu", userid);
        return userid;
    }


    // The property argument is the platform name, so feishu maps to jira.meta.feishu. A non-empty
    // value overwrites the property and an empty one removes it. Any exception, including a null
    // value failing the emptiness check, is logged and returns false.
    @Override
    public Boolean updateImUserIdForJiraUser(ApplicationUser user, String property, String value){
        PropertySet propertySet;
        log.debug("updateImUserIdForJiraUser({},{}) has been called.", user.getUsername(), value);
        try {
            propertySet = userPropertyManager.getPropertySet(user);
            if (!value.isEmpty()){
                propertySet.setString("jira.meta." + property, value);
            } else {
                propertySet.remove("jira.meta." + property);
            }
        }catch (Exception e) {
            log.error("Failed to updateImUserForJiraUser");
            log.error(e.getMessage());
            return false;
        }
        return true;
    }

    // Requires at least one IMAgent row. The first row's type chooses the platform and its user
    // mapping chooses the lookup field.
    @Override
    public String getImNotificationUsers(Set<ApplicationUser> jiraNotificationUsers) {
        log.debug("getImNotificationUsers HAS BEEN CALLED");
        final IMAgent[] imAgents = ao.find(IMAgent.class);
        final IMAgent imAgent = imAgents[0];

        // Caps lookups at 500 users; which users are kept follows the set's iteration order.
        Set<ApplicationUser> limitationUsers = jiraNotificationUsers.stream().limit(500).collect(Collectors.toSet());
        log.debug("limitationUsers.size() : " + limitationUsers.size());
        // A set, so two Jira users resolving to the same IM id contribute it once; the joined
        // order follows hash order, not the input order.
        Set<String> imUsers = new HashSet<>();
        String imType = imAgent.getType();
        String usermapping = imAgent.getUserMapping();
        log.debug("usermapping: " + usermapping);
        String separator = ",";
        for (ApplicationUser user : limitationUsers) {
            log.debug("TRY TO GET USERID FOR USER {}", user.getUsername());
            String user_id = "";
            // Inactive users are skipped without any lookup or property access.
            if (user.isActive()) {
                switch (imType) {
                    case "wechat": {
                        user_id = getWechatUserId(user, usermapping);
                        break;
                    }
                    case "dingtalk" : {
                        user_id = getDingtalkUserId(user, usermapping);
                        break;
                    }
                    case "feishu" : {
                        user_id = getFeishuUserId(user, usermapping);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if(user_id.length() > 0 ) {
                    imUsers.add(user_id);
                }
            }
        }
        // wechat ids are joined with a vertical bar and other types with a comma, e.g. ids a and b
        // give a|b for wechat and a,b otherwise. An unrecognised type collects no ids and yields
        // an empty string.
        if (imType.equals("wechat")) {
            separator = "|";
        }
        return StringUtils.join(imUsers, separator);
    }


    // Lists at most 10000 active users matching the query text, optionally narrowed by emptyField.
    // "mobile" keeps users without a jira.meta.mobile property, "userid" keeps users without the
    // property of the current IM type, and any other value keeps everyone.
    @Override
    public JsonObject getUserMappings(Integer page, Integer perPage, String queryText, String emptyField) {

        JsonObject result = new JsonObject();
        JsonObject response = new JsonObject();
        List<IMUserMappingEntity> imUserMappingEntities = new ArrayList<>();
        // Names the property holding the IM id, e.g. wechat means jira.meta.wechat.
        String type = imNotificationService.getImType();

        final UserSearchParams totalUserSearchParams = new UserSearchParams.Builder()
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(false)
                .maxResults(10000)
                .build();
        // Empty queries are allowed, so an empty text lists all active users up to the cap.
        final List<ApplicationUser> totalusers = userSearchService.findUsers(queryText, totalUserSearchParams);
        List<ApplicationUser> filteredUsers = new ArrayList<>();
        switch (emptyField) {
            case "mobile" : {
                for (ApplicationUser user : totalusers) {
                    PropertySet propertySet = userPropertyManager.getPropertySet(user);
                    if (!propertySet.exists("jira.meta.mobile"))  filteredUsers.add(user);
                }
                break;
            }
            case "userid" : {
                for (ApplicationUser user : totalusers) {
                    PropertySet propertySet = userPropertyManager.getPropertySet(user);
                    if (!propertySet.exists("jira.meta." + type))  filteredUsers.add(user);
                }
                break;
            }

            default: {
                filteredUsers = totalusers;
                break;
            }
        }
        Integer total = filteredUsers.size();

        // Same 1-based slicing as the project list: page 3 with perPage 20 covers indices 40 to
        // 59, clipped to total.
        Integer startAt = page * perPage - perPage;
        Integer endAt = page * perPage;
        if (endAt > total) {
            endAt = total;
        }
        for (int p = startAt; p < endAt; p ++) {
            ApplicationUser user = filteredUsers.get(p);
            PropertySet propertySet = userPropertyManager.getPropertySet(user);
            switch (emptyField) {
                case "mobile" : {
                    if (propertySet.exists("jira.meta.mobile"))  continue;
                    break;
                }
                case "userid" : {
                    if (propertySet.exists("jira.meta." + type))  continue;
                    break;
                }
                default: {
                }
            }

            String username = user.getUsername();
            String displayName = user.getDisplayName();
            String email = user.getEmailAddress();
            String mobile = "";
            String userid = "";

            IMUserMappingEntity imUserMappingEntity =  new IMUserMappingEntity();
            imUserMappingEntity.setId(user.getId());
            imUserMappingEntity.setUsername(username);
            imUserMappingEntity.setDisplayName(displayName);
            imUserMappingEntity.setEmail(email);
            userid = userPropertyManager.getPropertySet(user).getString("jira.meta." + type);
            // Missing properties become empty strings so the JSON always carries both the userid
            // and mobile fields.
            if (userid == null) userid = "";
            mobile = userPropertyManager.getPropertySet(user).getString("jira.meta.mobile");
            if (mobile == null) mobile = "";
            imUserMappingEntity.setUserid(userid);
            imUserMappingEntity.setMobile(mobile);
            // Fetched without a permission check, so the avatar URL is produced whoever is viewing
            // the list.
            URI avatar = avatarService.getAvatarUrlNoPermCheck(user, Avatar.Size.SMALL);
            imUserMappingEntity.setAvatar(avatar.toString());
            imUserMappingEntities.add(imUserMappingEntity);
        }

        Gson gson = new Gson();
        result.add("users", gson.toJsonTree(imUserMappingEntities));
        result.addProperty("totalMessage", i18n.getText("com.renradex.concept.total.count", total));
        result.addProperty("total", total);

        response.addProperty("status", 200);
        response.add("data" , result);
        // Callers receive the object holding users, total and totalMessage directly.
        return result;
    }

    public Boolean NoticeMe(){
        return true;
    }
}
