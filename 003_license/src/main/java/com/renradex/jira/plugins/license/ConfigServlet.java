/*
 * Serves the administration page for add-on licenses and accepts license-key submissions for it.
 * GET confirms that the logged-in user is a system admin, asks the license service for the
 * application license and the installed add-ons, and renders them through a template. POST repeats
 * the admin check and has the license service validate the submitted key. It then stores an
 * accepted key in place of any earlier key for that add-on, deleting the old Active Objects rows
 * before creating a new one, and answers with a JSON status and message. A failed admin check
 * redirects to the login page, with the current URL as the return target.
 */
package com.renradex.jira.plugins.license;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.renradex.jira.plugins.license.ao.RenradexLicense;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ConfigServlet.class);
    public static String PLUGINKEY = "com.renradex.jira.plugins.license.renradex-license-manager-for-jira";
    public static String CACHE_KEY = "Renradex Addons License Cache";

    @ComponentImport(value = "salUserManager")
    private final UserManager salUserManager;

    @ComponentImport(value = "templateRenderer")
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    @ComponentImport
    I18nResolver i18nResolver;

    @ComponentImport
    PluginAccessor pluginAccessor;

    @ComponentImport
    private final ActiveObjects ao;

    private final RenradexLicenseService renradexLicenseService;


    @Inject
    public ConfigServlet(final UserManager salUserManager,
        final TemplateRenderer templateRenderer,
        final LoginUriProvider loginUriProvider,
        final I18nResolver i18nResolver,
        final PluginAccessor pluginAccessor,
        final ActiveObjects ao,
        final RenradexLicenseService renradexLicenseService) {
        this.salUserManager = salUserManager;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
        this.pluginAccessor = pluginAccessor;
        this.ao = ao;
        this.renradexLicenseService = renradexLicenseService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Any exception raised while looking up the user or checking admin rights counts as not
        // authorised and redirects to login rather than showing an error page.
        try {
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            UserKey userKey = new UserKey(currentUser.getKey());
            if (currentUser == null || !salUserManager.isSystemAdmin(userKey)) {
                redirectToLogin(request, response);
                return;
            }
        } catch (Exception e) {
            redirectToLogin(request, response);
            return;
        }

        String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

        // SimpleDateFormat is not thread-safe, so each request builds its own instance instead of
        // sharing one field across servlet threads.
        DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        Map<String, Object> context = new HashMap<>();

        RenradexLicenseObject renradexLicenseObject = renradexLicenseService.getJiraLicenses();

        // The map keys are the variable names the template renderer exposes to the template, so
        // renaming a key changes what the template can read.
        context.put("appLicense", renradexLicenseObject);
        context.put("renradexAddons", renradexLicenseService.getInstalledRenradexProducts());
        context.put("dateFormat", dateFormat);

        // The content type and charset are set before getWriter, so the writer encodes the page as
        // UTF-8.
        response.setContentType("text/html;charset=utf-8");

        PrintWriter out = response.getWriter();

        templateRenderer.render("templates/renradexLicense.vm", context, out);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

        log.debug("doPost function has been called.");

        // The SAL remote user of the request drives this check, and any exception from the lookup
        // falls to the catch and redirects to login.
        try {
            UserKey userKey = salUserManager.getRemoteUser(req).getUserKey();

            if (userKey == null || !salUserManager.isSystemAdmin(userKey)) {
                log.debug("need log in");
                redirectToLogin(req, response);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            redirectToLogin(req, response);
            return;
        }

        // Both request parameters are required; if either is missing, nothing is put here and the
        // body sent back is {}.
        JSONObject jsonResponse = new JSONObject();
        Response responseNode = Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Addon Key is nulll").build();

        String licenseKey = req.getParameter("licenseKey");
        String addonKey = req.getParameter("addon");

        // Only the key's length reaches the debug log, and a missing key logs 0.
        log.debug("LicenseKey.length(): " + (licenseKey == null ? 0 : licenseKey.length()));
        log.debug("addon: " + addonKey);

        if (addonKey != null && licenseKey != null) {

            // The license service decides validity, and the "status" entry of the returned status
            // map picks the branch below.
            RenradexLicenseObject licenseDetails = renradexLicenseService.licenseDetail(licenseKey, addonKey, true);

            log.debug("License Status" + licenseDetails.status);

            // Only the exact string INVALID is rejected; every other status value is stored.
            if (!licenseDetails.status.get("status").equals("INVALID")) {
                // replace any stored license for this addon
                removeLicense(addonKey);
                // Deletion runs before creation, so this path leaves a single row per add-on. The
                // Response returned by removeLicense is ignored, so the insert still runs if the
                // delete failed.
                log.debug("add addon license");
                responseNode = doAdd(addonKey, licenseKey);
                try {
                    // Copies doAdd's outcome into the JSON body: 200 with "success", or 500 with
                    // the exception text.
                    jsonResponse.put("status", responseNode.getStatus());
                    jsonResponse.put("message", responseNode.getEntity());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else {
                try {
                    // A rejected key reports 406 only inside the JSON body, while the HTTP status
                    // stays the servlet default of 200.
                    jsonResponse.put("status", HttpServletResponse.SC_NOT_ACCEPTABLE);
                    jsonResponse.put("message", i18nResolver.getText("com.renradex.update.license.key.failed"));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        out.print(jsonResponse);
        out.flush();
    }

    /**
     * Sends the browser to the login URI, passing the full current URL so the user returns to this
     * page after logging in.
     */
    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * getRequestURL returns a fresh buffer, so appending the query string does not alter the
     * request. Example: /page with query a=1 becomes /page?a=1.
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
     * The insert runs inside executeInTransaction. Any exception, including one from save, is
     * caught and turned into a 500 Response carrying e.toString(), so callers read the outcome
     * from the Response and never receive the exception.
     */
    @Transactional
    protected Response doAdd(final String addon, final String license) {
        log.debug("doAdd function has been called.");
        Integer responseStatus = HttpServletResponse.SC_OK;
        String responseMessage = "success";

        try {
            log.debug("to add addon license:" + addon);

            ao.executeInTransaction(new TransactionCallback<RenradexLicense>() {
                @Override
                public RenradexLicense doInTransaction() {
                    RenradexLicense licenseObject = ao.create(RenradexLicense.class);
                    licenseObject.setAddon(addon);
                    licenseObject.setLicense(license);
                    licenseObject.save();
                    log.debug("Success to add addon to AO: " + licenseObject.getID());
                    return licenseObject;
                }
            });
        } catch (Exception e) {
            log.error("Failed to add addon to AO: " + e.getMessage());
            e.printStackTrace();
            responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            responseMessage = e.toString();
        }

        return Response.ok(responseMessage).status(responseStatus).build();
    }

    /**
     * Sets the new license on every row whose ADDON column matches; no match still returns 200
     * "success". An Active Objects failure on one row records its text as the message but keeps
     * status 200 and moves on to the next row. A failure of the query itself gives 500.
     */
    protected Response doUpdate(final String addon, final String license) {
        Integer responseStatus = HttpServletResponse.SC_OK;
        String responseMessage = "success";
        try {
            log.debug("addon:" + addon);
            for (RenradexLicense licenseObject : ao.find(RenradexLicense.class, Query.select().where("ADDON = ?", addon))) {

                try {
                    licenseObject.setLicense(license);
                    licenseObject.save();
                } catch (ActiveObjectsException ae) {
                    responseMessage = ae.toString();
                }

            }
        } catch (Exception e) {
            responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            responseMessage = e.getMessage();
            e.printStackTrace();
        }

        return Response.ok(responseMessage).status(responseStatus).build();

    }

    /**
     * Returns true when at least one stored row belongs to the add-on. An empty table skips the
     * query, and a failed query is printed and leaves the result false.
     */
    public Boolean isLicenseDuplicate(String addon) {
        Boolean duplicate = false;

        if (ao.count(RenradexLicense.class) > 0) {
            try {
                RenradexLicense[] licenses = ao.find(RenradexLicense.class, Query.select().where("ADDON = ?", addon));

                if (licenses.length > 0) {
                    duplicate = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return duplicate;
    }

    /**
     * Removes every row for the add-on with one SQL delete, without loading the entities. It
     * returns 200 with "success", or 500 with the exception message.
     */
    private Response removeLicense(final String addonKey) {

        log.debug("removeLicense function has been called.");

        Integer responseStatus = HttpServletResponse.SC_OK;
        String responseMessage = "success";

        try {

            ao.deleteWithSQL(RenradexLicense.class, "ADDON = ?", addonKey);

            log.debug("Addon license removed: " + addonKey);

        } catch (Exception e) {
            log.error("Failed to remove license for addon :" + addonKey
                    + ".\n"
                    + e.getMessage());

            responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            responseMessage = e.getMessage();
            e.printStackTrace();
        }

        return Response.status(responseStatus).entity(responseMessage).build();

    }

}
