/*
 * Exposes two JSON REST resources under /product. The anonymous GET asks the license service for
 * the error map of the product named by the key query parameter and returns it as a one-entry map.
 * The invalidlicenses GET is limited to logged-in system admins and returns the service's list of
 * add-on license notifications. Other callers get 401, and a service failure gives 500 with the
 * exception message.
 */
package com.renradex.jira.plugins.license;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/product")
public class RenradexLicenseRest {

    @ComponentImport
    ActiveObjects ao;

    @ComponentImport(value = "salUserManager")
    private final UserManager salUserManager;

    private final RenradexLicenseService renradexLicenseService;

    @Inject
    public RenradexLicenseRest(final ActiveObjects ao, final RenradexLicenseService renradexLicenseService, final UserManager salUserManager) {
        this.ao = ao;
        this.renradexLicenseService = renradexLicenseService;
        this.salUserManager = salUserManager;
    }

    /**
     * AnonymousAllowed lets callers without a session reach this method, and it makes no user
     * check of its own.
     */
    @GET
    @AnonymousAllowed
    @Produces({MediaType.APPLICATION_JSON})
    public Response isValid(@QueryParam("key") String product) {

        Response.ResponseBuilder response = Response.ok();

        Map<String, String> status = new HashMap<>();

        RenradexLicenseObject objectNode = new RenradexLicenseObject();
        Boolean valid = false;

        // A null map from the service yields {"INVALID": ""}. Otherwise the service's status and
        // message become a single pair; for example, status S with message M gives {S: M}.
        Map<String, String> licenseError = renradexLicenseService.licenseError(product);

        if (licenseError == null) {
            status.put("INVALID", "");
            objectNode.status = status;
        } else {
            status.put(licenseError.get("status"), licenseError.get("message"));
        }

        // The HTTP status is always 200, and the license result is carried only by the key of the
        // returned map.
        return Response.ok(status).build();
    }

    @GET
    @Path("invalidlicenses")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProducts() {

        Integer status = HttpServletResponse.SC_OK;
        Object body = "";

        try {

            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            // The null guard comes before building the UserKey, so a request without a logged-in
            // user gets the 401 below.
            UserKey userKey = currentUser == null ? null : new UserKey(currentUser.getKey());

            if (currentUser == null || !salUserManager.isSystemAdmin(userKey)) {
                body = "Need login";
                return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity(body).build();
            }

        } catch (Exception e) {
            e.printStackTrace();

            body = e.getMessage().toString();
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity(body).build();
        }

        try {
            // On success the list becomes the 200 body. Any exception from the service instead
            // gives 500 with its message.
            List<RenradexLicenseObject> addonLicenses = renradexLicenseService.getAddonsLicenseNotification();
            status = HttpServletResponse.SC_OK;
            body = addonLicenses;
        } catch (Exception e) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            body = e.getMessage().toString();

            e.printStackTrace();
        }

        return Response.status(status).entity(body).build();
    }
}
