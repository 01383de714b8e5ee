package com.renradex.jira.plugins.license.optimizer.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;
import com.renradex.jira.plugins.license.optimizer.InactiveUser;
import com.renradex.jira.plugins.license.optimizer.InactiveUsers;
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

import org.apache.commons.text.StringEscapeUtils;

/**
 * Servlet to export the inactive user list as CSV format.
 */
public class CSVExportInactiveUsersServlet extends HttpServlet {
	
	// The license optimizer service
	LicenseOptimizerService licenseOptimizerService;
	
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
	public CSVExportInactiveUsersServlet(LicenseOptimizerService licenseOptimizerService, LoginUriProvider loginUriProvider, I18nResolver i18n, WebSudoManager webSudoManager, RenradexLicenseService renradexLicenseService, TemplateRenderer templateRenderer) {
		this.licenseOptimizerService = licenseOptimizerService;
		this.loginUriProvider = loginUriProvider;
		this.i18n = i18n;
		this.webSudoManager = webSudoManager;
		this.renradexLicenseService = renradexLicenseService;
		this.templateRenderer = templateRenderer;
		
	}
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		
		// The yyyyMMdd stamp has no spaces or separators, so the unquoted filename in the
		// Content-Disposition header stays a single token.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		// The CSV type and attachment header are set before any check. The license branch below
		// overrides only the content type.
		response.setContentType("text/csv");
		String filename = sdf.format(new Date()) + "_inactive-users.csv";
        response.setHeader("Content-Disposition", "attachment; filename="+filename);
        
        // Check if the user is an administrator
		try {
			// Either no logged-in user or a non-admin user is sent to login with this URL, so
			// login can return here.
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
			// Runs before any user data is read. Exceptions from here onward reach the catches
			// below.
			webSudoManager.willExecuteWebSudoRequest(request);
			
			// Only the users returned for the "QUERY" argument are written.
			InactiveUsers inactiveUsers = licenseOptimizerService.bulkDeactivateUsers("QUERY");
			
			PrintWriter writer = response.getWriter();
			// Column order here must match the row order built below.
			List<String> csv_header = Arrays.asList(i18n.getText("com.renradex.concept.user"), i18n.getText("com.renradex.concept.fullName"), i18n.getText("com.renradex.concept.email"), i18n.getText("com.renradex.concept.creation.date"), i18n.getText("com.renradex.concept.last.login.date"), i18n.getText("com.renradex.concept.application"));
			String header = String.join(",", csv_header);
			writer.println(header);
			
			// Loop for every inactive user
			for (InactiveUser inactiveUser: inactiveUsers.getUsers()) {
				// Each field is written through csv() below.
				List<String> csv_row = Arrays.asList(inactiveUser.getUsername(), inactiveUser.getFullName(), inactiveUser.getEmail(), inactiveUser.getCreationDate(),inactiveUser.getLastLoginDate(), inactiveUser.getApplication());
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

	// One CSV field: quoted where it holds a comma, quote or line break; a leading formula
	// character (= + - @, tab, CR) gets a single quote before it, so a spreadsheet shows it as text.
	static String csv(String field) {
		if (field != null && !field.isEmpty() && "=+-@\t\r".indexOf(field.charAt(0)) >= 0) {
			field = "'" + field;
		}
		return StringEscapeUtils.escapeCsv(field);
	}
	
	
	// Redirect to the login page
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

	// Fetch the URI via the http request
    private URI getUri(HttpServletRequest request) {
        // The servlet API returns a new buffer here, so appending the query string does not change
        // the request.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
