package com.renradex.jira.plugins.license.optimizer.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.ao.ActivityDetail;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.Query;

/**
 * Servlet to export the user login activity as CSV format.
 */
public class CSVExportUserLoginActivityServlet extends HttpServlet {
	
	// The license optimizer service
	LicenseOptimizerService licenseOptimizerService;
	
	// The link to database entities
	@ComponentImport
	ActiveObjects ao;
	
    /** Used to redirect users to login. */
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    
    // The translation manager for multi-language support
    @ComponentImport
    I18nResolver i18n;
    
    // The WebSudoManager properties
	@ComponentImport
	private WebSudoManager webSudoManager;
	
	@ComponentImport
	RenradexLicenseService renradexLicenseService;
	
	@ComponentImport("templateRenderer")
	private final TemplateRenderer templateRenderer;
	
	@Inject
	// Initialisation of the servlet
	public CSVExportUserLoginActivityServlet(LicenseOptimizerService licenseOptimizerService, LoginUriProvider loginUriProvider, I18nResolver i18n, WebSudoManager webSudoManager, ActiveObjects ao, RenradexLicenseService renradexLicenseService, TemplateRenderer templateRenderer) {
		this.licenseOptimizerService = licenseOptimizerService;
		this.loginUriProvider = loginUriProvider;
		this.i18n = i18n;
		this.webSudoManager = webSudoManager;
		this.ao = ao;
		this.renradexLicenseService = renradexLicenseService;
		this.templateRenderer = templateRenderer;
	}
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		
		// The compact form names the file. The dashed form formats each login date inside the
		// rows.
		SimpleDateFormat sdf_for_filename = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf_for_export = new SimpleDateFormat("yyyy-MM-dd");
		
		// The CSV type and attachment header are set before any check. The license branch below
		// overrides only the content type.
		response.setContentType("text/csv");
		String filename = sdf_for_filename.format(new Date()) + "_users_login_activity.csv";
        response.setHeader("Content-Disposition", "attachment; filename="+filename);
        
        // Check if the user is an administrator
		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			if (loggedInUser == null || !licenseOptimizerService.isAdministrator(loggedInUser) ) {
		        redirectToLogin(request, response);
		        return;
		    }
		}
		catch (Exception e) {
			// Any exception during the admin check also ends in a login redirect rather than an
			// error page.
			redirectToLogin(request, response);
			return;
		}
		
		Map<String, Object> context = new HashMap<String, Object>();
		
		// Check if the license is valid
		Map<String,String> licenseError = renradexLicenseService.licenseError("com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira");
        
        // A license error replaces the CSV with the general HTML page. The attachment header set
        // above is still part of the response.
        if (licenseError!=null) {
        	context.put("license", licenseError.get("message"));
        	response.setContentType("text/html;charset=utf-8");
	        PrintWriter out = response.getWriter();
	        templateRenderer.render("templates/general.vm", context, out);
	        return;
        }
        
		try {
			// Runs before the query. Exceptions from here on reach the catches below.
			webSudoManager.willExecuteWebSudoRequest(request);

			// A missing or non-numeric "days" parameter throws here, so no CSV body is written.
			Integer days = Integer.parseInt(request.getParameter("days").toString());
			// The window is passed as a negative offset, for example days=30 gives
			// getOffsetDate(-30).
			Date startDate = licenseOptimizerService.getOffsetDate(days*-1);
			
			// Get all the login activity analyses in the database for the selected date range. The entities contains the user account name, the login date and the application
			ActivityDetail[] activityDetails = ao.find(ActivityDetail.class, Query.select().where("DATE >= ?", startDate));
			
			// Export the data with proper columns
			PrintWriter writer = response.getWriter();
			// Column order here must match the row order built below.
			List<String> csv_header = Arrays.asList(i18n.getText("com.renradex.concept.login.date"), i18n.getText("com.renradex.concept.user"), i18n.getText("com.renradex.concept.fullName"), i18n.getText("com.renradex.concept.email"), i18n.getText("com.renradex.concept.application"));
			String header = String.join(",", csv_header);
			writer.println(header);
			
			// Loop for every login analysis
			for (ActivityDetail detail: activityDetails) {
				String username = detail.getUser().toString();
				// The user is looked up once per activity row, so the same user can be looked up
				// many times.
				ApplicationUser user = licenseOptimizerService.getUserByName(username);
				// Each field is written through CSVExportInactiveUsersServlet.csv(). Display name and
				// email come from the looked-up user, not from the stored entity.
				List<String> csv_row = Arrays.asList(sdf_for_export.format(detail.getDate()), detail.getUser().toString(), user.getDisplayName(), user.getEmailAddress(), detail.getApplication());
				String row = csv_row.stream().map(CSVExportInactiveUsersServlet::csv).collect(Collectors.joining(","));
				writer.println(row);
			}
			
			writer.flush(); 
		    writer.close();
			
		} catch (WebSudoSessionException wes) {
			// No WebSudo session: the WebSudo prompt is shown instead of the file.
			webSudoManager.enforceWebSudoProtection(request, response);
		} catch (Exception e) {
			// Any other failure reaches the container: an error status, or a broken-off download
			// once part of the file was sent.
			throw new ServletException(e);
		}
	}
	
	// Redirect to the login page
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

	// Fetch the URI via the http request
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
