/*
 * Manages the plugin's single IM agent profile. A GET, for system administrators only, renders the
 * settings page from the first stored agent row. It fills defaults for a missing type, URL and
 * credentials, checks connectivity through the notification service when the agent is enabled, and
 * counts the projects that have an IMProject row, deleting rows whose project lookup throws. A
 * POST reads the form, validates the settings through the same service and, only on a 200 result,
 * calls doAdd. doAdd replaces the agent and clears the approval tables in one transaction, then
 * registers or unregisters the subscription jobs. Every POST that passes the login check is
 * answered with a JSON object carrying "status" and "message".
 */
package com.renradex.jira.plugins.im.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.im.ao.ApprovalEvents;
import com.renradex.jira.plugins.im.ao.ApprovalSettings;
import com.renradex.jira.plugins.im.ao.ApprovalTemplate;
import com.renradex.jira.plugins.im.ao.ApprovalWorkflow;
import com.renradex.jira.plugins.im.ao.IMAgent;
import com.renradex.jira.plugins.im.ao.IMProject;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.api.IMNotificationService;
import com.renradex.jira.plugins.im.entity.IMAgentEntity;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ConfigServlet.class);
    /**
     * This key is passed to the license service here and also by ApprovalConfig, so both pages
     * check the same license.
     */
    public static String PLUGIN_KEY ="com.renradex.jira.plugins.im.um-im-notification-for-jira";
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read once when the servlet instance is built. A later change of the base URL setting is not
     * seen here until the servlet is created again.
     */
    private final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

    /**
     * These are the default API base URLs for each agent type. doGet uses one when the stored
     * agent has no URL, and all three go to the template so the form can offer them.
     */
    public final String wechatUrl="https://qyapi.weixin.qq.com";
    public final String dingtalkUrl="https://api.dingtalk.com";
    public final String feishuUrl="https://open.feishu.cn";

    @ComponentImport("salUserManager") private final UserManager salUserManager;
    @ComponentImport("templateRenderer") private final TemplateRenderer templateRenderer;
    @ComponentImport private final LoginUriProvider loginUriProvider;
    @ComponentImport I18nResolver i18nResolver;
    @ComponentImport EventTypeManager eventTypeManager;
    @ComponentImport ProjectService projectService;
    @ComponentImport WebSudoManager webSudoManager;
    @ComponentImport private final ActiveObjects ao;
    @ComponentImport RenradexLicenseService renradexLicenseService;

    IMNotificationService imNotificationService;
    IMFilterSubscriptionService imFilterSubscriptionService;


    /**
     * The constructor stores its eleven injected dependencies and calls none of them.
     */
    @Inject
    public ConfigServlet(UserManager salUserManager, TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider,
                         I18nResolver i18nResolver, ActiveObjects ao, RenradexLicenseService renradexLicenseService,
                         EventTypeManager eventTypeManager,
                         IMNotificationService imNotificationService,
                         IMFilterSubscriptionService imFilterSubscriptionService,
                         ProjectService projectService,
                         WebSudoManager webSudoManager) {
        this.salUserManager = salUserManager;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
        this.ao=ao;
        this.renradexLicenseService=renradexLicenseService;
        this.eventTypeManager=eventTypeManager;
        this.imNotificationService=imNotificationService;
        this.imFilterSubscriptionService=imFilterSubscriptionService;
        this.projectService=projectService;
        this.webSudoManager=webSudoManager;

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
//                checking login status
        try {
            // An anonymous request makes getRemoteUser return null. The exception that follows is
            // caught and also answered with a bare 401.
            UserKey userKey = salUserManager.getRemoteUser(request).getUserKey();
            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                response.setStatus(401);
                return;
            };
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(401);
            return;
        };

        Map<String, Object> context = new HashMap<>();

        // When the license check fails, only its message reaches the template, and the rest of the
        // page is still built.
        Map<String, String> licenseError = renradexLicenseService.licenseError(PLUGIN_KEY);
        if(licenseError!=null){
            context.put("license",licenseError.get("message"));

        };

//      READ STORED ACTIVEOBJECTS PROFILE
        IMAgent[] allIMAgentProfiles = ao.find(IMAgent.class);
        try {
            // Only the first agent is used. With none stored, the indexing throws, the catch below
            // logs it, and the page renders without "profile" or "imValidation".
            IMAgent imAgent=allIMAgentProfiles[0];
            IMAgentEntity imAgentEntity=imNotificationService.aoToEntity(imAgent);

            context.put("profile",imAgentEntity);
            log.debug("READING IM SETTING");
            // A missing type counts as "wechat". With a null URL, the switch picks that type's
            // default, e.g. type "feishu" with no URL gives feishuUrl, and an unknown type falls
            // back to wechatUrl. A stored URL is kept as is.
            String type=imAgent.getType()==null?"wechat":imAgent.getType();
            String url=imAgent.getUrl();
            if (url==null){
                switch (type){
                    case "wechat":
                        url=wechatUrl;
                        break;
                    case "dingtalk":
                        url=dingtalkUrl;
                        break;
                    case "feishu":
                        url=feishuUrl;
                        break;
                    default:url=wechatUrl;
                }
            };
            // Null credentials become empty strings and a null enabled flag becomes false. This
            // way validateIMSetting never gets null arguments, and an agent without a stored flag
            // is not contacted.
            String corpid=imAgent.getCorpid()==null?"":imAgent.getCorpid();
            String secret=imAgent.getSecret()==null?"":imAgent.getSecret();
            String appid=imAgent.getAppid()==null?"":imAgent.getAppid();
            Boolean enabled=imAgent.getEnabled()==null?false:imAgent.getEnabled();

            if(enabled){
                // A null result is replaced by status 500 with a message naming the URL. So
                // whenever the agent is enabled, the template finds a status and a message under
                // "imValidation".
                JsonObject imValidation=imNotificationService.validateIMSetting(type,url,corpid,secret,appid);
                if(imValidation!=null){
                context.put("imValidation", imValidation);
                }else{
                    imValidation=new JsonObject();
                    imValidation.addProperty("status", 500);
                    imValidation.addProperty("message","Failed to connect "+url);
                    context.put("imValidation", imValidation);
                };
            };

        }catch (Exception e){
            log.error("FAILED TO READ IM SETTING");
            log.error(e.getMessage());
            e.printStackTrace();
        };

        context.put("wechatUrl",wechatUrl);
        context.put("dingtalkUrl",dingtalkUrl);
        context.put("feishuUrl",feishuUrl);

        Long allProjectCount=projectService.getProjectCount();

        IMProject[] imProjects=ao.find(IMProject.class);

        List<Project> enabledProjects=new ArrayList<Project>();

        // Each stored project id is resolved. A lookup that throws deletes every IMProject row
        // with that id during the GET itself. A null project is skipped, but its row is kept.
        for (IMProject imProject:imProjects
        ) {
            Long pid=imProject.getPid();
            try{
                Project project=projectService.getProjectById(pid).getProject();
                if(project!=null){
                    enabledProjects.add(project);
                }
            }catch (Exception e){
                log.error("FAILED TO GET PROJECT BY ID {}",pid);
                log.error(e.getMessage());
                ao.deleteWithSQL(IMProject.class,"PID = ?",pid);
            }
        };
        context.put("baseurl",baseUrl);
        // disabledProject is the total minus the resolved ones. For example, 10 projects and 3
        // rows, one of which throws, give enabledProject 2 and disabledProject 8.
        context.put("enabledProject",enabledProjects.size());
        context.put("disabledProject",allProjectCount-enabledProjects.size());

        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        templateRenderer.render("templates/config/imsetting.vm", context, out);
    }

    /**
     * Every reply after the login check is JSON, and an error is reported through "status" inside
     * the body. The HTTP status is never set here, so the body carries any 500.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        JsonObject responseNode=new JsonObject();

//        checking login status
        try {
            UserKey userKey = salUserManager.getRemoteUser(request).getUserKey();
            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                response.setStatus(401);
                return;
            };
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(401);
            return;
        };
//        READ AGENT PROFILE FROM REQUEST
        final String type=request.getParameter("agent_type");
        // The URL is not final because a trailing slash is trimmed below before validation and
        // storage.
        String url=request.getParameter("agent_url");
        final String corpid=request.getParameter("agent_corpid");
        final String appid=request.getParameter("agent_appid");
        final String userMapping=request.getParameter("user_mapping");
        final String enabled_toggle=request.getParameter("agent_status");
        final String card_type=request.getParameter("card_type");
        final String enabled_by_project_toggle=request.getParameter("agent_enabled_by_project");
        final String agent_subscription_toggle=request.getParameter("agent_subscription_toggle");
        final String secret=request.getParameter("agent_secret");

        Boolean enabled_by_project=false;
        Boolean subscription_toggle=false;
        Boolean enabled=false;


        if (url!=null && url.endsWith("/")){
            url=url.substring(0,url.length()-1);
        };

        try {
            // A toggle is true only when its parameter equals "checked". An absent parameter
            // throws on equals, the throw is swallowed, and the flag stays false, just as with any
            // other value.
            if (enabled_by_project_toggle.equals("checked")){
                enabled_by_project=true;
            };
        } catch (Exception e) {
;
        };

        try {
            if (agent_subscription_toggle.equals("checked")){
                subscription_toggle=true;
            };
        } catch (Exception e) {

        };

        try {
            if (enabled_toggle.equals("checked")){
                enabled=true;
            };
        } catch (Exception e) {
        };


        try {
            // Nothing is stored unless validation returns status 200. A non-200 result passes its
            // own message on. A null result or a missing "status" member throws, and the exception
            // message is reported with status 500.
            JsonObject imValidation=imNotificationService.validateIMSetting(type,url, corpid, secret, appid);
            log.debug("imValidation:"+imValidation);

            Integer validationStatus=imValidation.get("status").getAsInt();
            if(validationStatus==200){
                // The node from doAdd replaces the local one, so a successful reply also carries
                // "aoProfileId".
                responseNode=doAdd(type,url,corpid,secret,appid,userMapping,enabled_by_project,subscription_toggle,enabled,card_type);
            }else{
                String validationMessage=imValidation.get("message").getAsString();
                responseNode.addProperty("status", 500);
                responseNode.addProperty("message", validationMessage);
            };

            log.debug("VALIDATING IM SETTING");
        } catch (Exception e) {
            log.error("FAILED TO VALIDATE IM SETTING");
            log.error(e.getMessage());
            responseNode.addProperty("status", 500);
            responseNode.addProperty("message", e.getMessage());
        };

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(responseNode);
        out.flush();
    }
    
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Builds the full request address with its query string for use as the login return address.
     * For example, ".../servlet/im" with "a=1" gives ".../servlet/im?a=1".
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Stores the new agent and returns JSON with status, message and aoProfileId. On any failure,
     * status is 500, the message is the exception's toString, and aoProfileId stays "0" when the
     * transaction itself failed.
     */
    @Transactional
    protected JsonObject doAdd(final String type, final String url, final String corpid, final String secret, final String appid,
                               final String userMapping, final Boolean enabled_by_project, final Boolean subscription_toggle,
                               final Boolean status, final String card_type
    ) {
        JsonObject responseNode=new JsonObject();
        String profileId="0";
        Integer responseStatus=200;
        String responseMessage="success";

        try {
            IMAgent savedAgent= ao.executeInTransaction(new TransactionCallback<IMAgent>() {
                @Override
                public IMAgent doInTransaction() {
                    //delete existing agent profile and approval records
                    log.debug("clean im setting records");
                    // "ID >= 0" matches every row. Approval events, templates, workflows and settings are
                    // cleared together with the agent, so saving the IM profile resets all approval
                    // configuration. They are cleared in the transaction that creates the new agent, so
                    // a failure keeps the old configuration and is reported.
                    ao.deleteWithSQL(IMAgent.class,"ID >= 0");
                    ao.deleteWithSQL(ApprovalEvents.class,"ID >= 0");
                    ao.deleteWithSQL(ApprovalTemplate.class,"ID >= 0");
                    ao.deleteWithSQL(ApprovalWorkflow.class,"ID >= 0");
                    ao.deleteWithSQL(ApprovalSettings.class,"ID >= 0");
                    // The agent is created after the deletes, so it is the only agent row and
                    // becomes row 0 for doGet.
                    IMAgent imAgent = ao.create(IMAgent.class);
                    imAgent.setType(type);
                    imAgent.setUrl(url);
                    imAgent.setCorpid(corpid);
                    imAgent.setSecret(secret);
                    imAgent.setAppid(appid);
                    imAgent.setUserMapping(userMapping);
                    imAgent.setEnabledByProject(enabled_by_project);
                    imAgent.setSubscriptionToggle(subscription_toggle);
                    imAgent.setEnabled(status);
                    imAgent.setCardType(card_type);

                    imAgent.save();

                    return imAgent;

                }
            });

            // getEnabled and getSubscriptionToggle are unboxed below, so a null flag would throw
            // and be reported as 500. doPost always passes non-null flags.
            profileId=String.valueOf(savedAgent.getID());
            // The two conditions below are complementary, so after each save exactly one of
            // registerJobs or unregisterJobRunner runs. Jobs are registered only when the agent is
            // enabled and subscriptions are on. If either call throws, the reply is 500 even
            // though the new agent is already committed.
            if (savedAgent.getEnabled()&&savedAgent.getSubscriptionToggle()){
                imFilterSubscriptionService.registerJobs();
            };

            if(!savedAgent.getEnabled()||!savedAgent.getSubscriptionToggle()){
                imFilterSubscriptionService.unregisterJobRunner();
            };

        }  catch (Exception e) {
            e.printStackTrace();
            responseStatus=500;
            responseMessage=e.toString();
        };

        responseNode.addProperty("status", responseStatus);
        responseNode.addProperty("message", responseMessage);
        responseNode.addProperty("aoProfileId", profileId);

        return responseNode;

    }

}
