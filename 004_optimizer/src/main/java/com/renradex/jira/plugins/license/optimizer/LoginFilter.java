/*
 * Servlet filter that passes static resources, logout URLs and SAML consumer requests straight
 * through. For all other requests it works out the Jira user from four sources in turn: the SAL
 * remote user, the Seraph session attribute, an os_username parameter and the JSON body of a POST
 * to /rest/tsv/1.0/authenticate. Each later match overrides the earlier one. If it finds a user
 * who is not a Jira administrator, it calls the optimizer service's autoLogin and then sets a
 * Location header to the dashboard. Every path that does not throw calls the filter chain exactly
 * once. getSsoLoginUser is a separate helper that resolves a user from a Crowd SSO cookie.
 */
package com.renradex.jira.plugins.license.optimizer;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그인 사용자를 확인하고, 관리자가 아니면 자동 로그인을 실행하는 Filter 구현클래스
 */
@UnrestrictedAccess 
public class LoginFilter implements Filter {
	private static final Logger log = LoggerFactory.getLogger(LoginFilter.class);
	
    @ComponentImport
    private final TransactionTemplate template;
    
    @ComponentImport
    private final TemplateRenderer renderer;
    
    @ComponentImport
    private final UserManager userManager;
    
    @ComponentImport
    private final CrowdService crowdService;
    
    @ComponentImport
	private final UserService userService;
    
	LicenseOptimizerService licenseOptimizerService;

    
    @Inject
    public LoginFilter(
            TransactionTemplate template,
            UserManager userManager, 
            TemplateRenderer renderer,
            CrowdService crowdService,
            UserService userService,
            LicenseOptimizerService licenseOptimizerService) {
        this.template = template;
        this.userManager = userManager;
        this.renderer = renderer;
        this.crowdService = crowdService;
        this.userService = userService;
        this.licenseOptimizerService = licenseOptimizerService;
    }

   
    /**
     * {@inheritDoc}
     * 초기화시 실행
     */
    public void init(FilterConfig filterConfig) {}
    
    
    /**
     * {@inheritDoc}
     * 요청 URL과 로그인 사용자를 확인하고, 관리자가 아니면 자동 로그인 후 Filter를 통과시킴
     */
    @SuppressWarnings("deprecation")
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	log.debug("::::: doFilter ::::::");
    	HttpServletRequest request = (HttpServletRequest)servletRequest;
    	HttpServletResponse response = (HttpServletResponse)servletResponse;
    	String requestUrl = request.getRequestURL().toString();
    	log.debug("basUrl: " + requestUrl);
    	try {
    		
    		//---------일반적 filter pass------------
    		if(requestUrl.matches(".*(css|jpg|png|gif|js|dev-toolbar|svg|woff|eot)") || requestUrl.toLowerCase().contains("logout")){
    			log.debug("basUrl.toLowerCase().contains(logout)");
	            log.debug("=====basUrl: " + requestUrl);
	            filterChain.doFilter(servletRequest, servletResponse);
	            return ;
	    	}else if(requestUrl.contains("/plugins/servlet/samlconsumer")){
	    		log.debug("basUrl.contains(/plugins/servlet/samlconsumer)");
				log.debug("=====basUrl: " + requestUrl);
	    		filterChain.doFilter(servletRequest, servletResponse);
	            return ;
	    	}
    	}catch(Exception e){
    		log.error("Filter error during check request url : " + e.getMessage());
    		throw e;
    	}
    	
    	
    	// 현재 로그인 사용자 확인
    	ApplicationUser loginUser = null;
		UserProfile user = null;
		
		try {
			// When nobody is logged in, user is null, and the NullPointerException from
			// getUsername is caught below, leaving loginUser null.
			user = userManager.getRemoteUser(request);
			loginUser = ComponentAccessor.getUserManager().getUserByName(user.getUsername());
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		
    	// 세션, 요청 파라미터, REST 인증 요청에서 사용자 확인
		try {
			// getSession() creates a session when none exists, so this check can start a session
			// even for anonymous requests.
			if(request.getSession().getAttribute("seraph_defaultauthenticator_user") != null){
				log.debug("request.getSession().getAttribute(seraph_defaultauthenticator_user) ");
	            log.debug("basUrl: " + requestUrl);
				Principal jiraUser = (Principal) request.getSession().getAttribute("seraph_defaultauthenticator_user");
				log.debug("=====jiraUser: " + jiraUser);
				loginUser = ComponentAccessor.getUserManager().getUserByName(jiraUser.getName());
				log.debug("=====loginUser" + loginUser);
			}
			
			// Takes precedence over the session user, so a request carrying os_username is judged
			// by that name instead.
			if(request.getParameter("os_username") != null){
				log.debug("request.getParameter(os_username)");
				log.debug("basUrl: " + requestUrl);
				String os_username = request.getParameter("os_username");
				log.debug("=====os_username: " + os_username);
				loginUser = ComponentAccessor.getUserManager().getUserByName(os_username);
			}
			
			if(requestUrl.contains("/rest/tsv/1.0/authenticate") && request.getMethod().equals("POST")){
				log.debug("==== POST /rest/tsv/1.0/authenticate");
				log.debug("basUrl: " + requestUrl);
				// Body를 다시 읽을 수 있도록 캐시한 요청으로 감싸서 이후 Filter에 전달
				CachedBodyHttpServletRequest requestWrapper = new CachedBodyHttpServletRequest(request);
				// Reads the whole body as one string with line breaks removed. A body of
				// {"username":"u1"} leads to a lookup of "u1". If the username field is missing,
				// get returns null, and the exception is caught below, so loginUser keeps the
				// value from the earlier sources.
				String bodyText = requestWrapper.getReader().lines().collect(Collectors.joining());
				Gson gson = new Gson();
				JsonObject body = gson.fromJson(bodyText, JsonObject.class);
				String userName = body.get("username").getAsString();
				
				loginUser = ComponentAccessor.getUserManager().getUserByName(userName);
				log.warn("/rest/tsv/1.0/authenticate... : {} " , loginUser);
				
				// Only later filters that receive the wrapper see the body again, so both
				// downstream doFilter calls use request rather than servletRequest.
				request = requestWrapper;
			}
	            
		} catch(Exception e){
			log.info(e.getMessage());
		}

		
         // Null here means none of the sources named an existing Jira user.
         if (loginUser == null) {
        	 // if current user not logged in, continue to jira to prompt login
        	 log.debug("=====loginUser 是空") ;
        	 filterChain.doFilter(request, servletResponse);
         } else{
        	 log.debug("=====loginUser：" + loginUser) ;
     		/*
     		 * Admin 체크
     		 */
     		Boolean isAdmin = false;
     		try {
	         	// If this lookup throws, isAdmin stays false, so the user is then treated as a
	         	// non-administrator and goes on to autoLogin.
	         	isAdmin = ComponentAccessor.getUserUtil().getJiraAdministrators().contains(loginUser);
         	} catch (Exception e) {
         		log.info("check admin fail");
         	}
         	if (isAdmin) {
         		// IF System Admin Then Filter Pass
         		filterChain.doFilter(request, servletResponse);
         		return ;
         	}
     		
     		try{
	        	log.debug("======自动登录") ;
	        	try{
		        	// Auto Login Service Run
	        		licenseOptimizerService.autoLogin(loginUser);	// 동작 조건의 체크를 Try Catch 로 fail 시 Error Message 그냥 넘기기, OperationFailedException, UserNotFoundException
	        		
	        		try {
        				Map<String, Object> context = new HashMap<String, Object>(); 
						String url = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
						context.put("url", url);
						
						// This is reached only when autoLogin returns without throwing. With
						// context path "/jira" the header becomes "/jira/secure/Dashboard.jspa".
						// No status code is set here, so the downstream response decides what the
						// client does with the header.
						response.setHeader("Location", request.getContextPath() + "/secure/Dashboard.jspa");
						
		        	} catch(Exception e){
		        		log.info(e.getMessage());		 
		        	} 
	        	} catch (UserNotFoundException | OperationFailedException | IllegalArgumentException | GroupNotFoundException le) {
	        		// These runtime failures are logged at info level and swallowed, so the
	        		// request still continues down the chain below.
	        		log.info("\n sec.log.error -> " + le.getMessage() + "\n");
	        	} 
        	} catch(Exception e){
        		// Any other failure from the auto-login step is also swallowed, so auto-login
        		// problems never block the request.
        		log.info("Filter Error : " + e.getMessage());
        	} 

        	// the one pass down the chain after the auto login, whatever its outcome
        	try{
        		filterChain.doFilter(request, response);
        	}catch(Exception e){
        		log.error("Filter Error : " + e.getMessage());
        		// Unlike the auto-login failures, errors from downstream filters or servlets are
        		// rethrown so the container still sees them.
        		throw e;
        	}
           
         }
         return ;
    }    


     /**
      * {@inheritDoc}
      * 해당 Filter가 끝날시 실행
      */
    public void destroy() {}
    
    	
	
	
	/**
	 * SSO(Atlassian Crowd) Login
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public User getSsoLoginUser(HttpServletRequest request) throws IOException{
		// Builds a new Crowd REST client on every call from crowd.properties, then returns the
		// Crowd user matching the SSO token cookie, or null.
		log.debug("getSsoLoginUser()");
		User loginUser = null;
		InputStream iStream = ClassLoaderUtils.getResourceAsStream("crowd.properties", this.getClass());
		Properties props = new Properties();
		// If crowd.properties is not on the classpath, iStream is null and Properties.load throws
		// NullPointerException to the caller.
		props.load(iStream);
			
		// Crowd server 접속 정보 (crowd.properties 파일에서 읽어온다)
		String appURL = props.getProperty("crowd.base.url");
		String appName = props.getProperty("application.name");
		String appPassword = props.getProperty("application.password");

		// Create crowd client
		RestCrowdClientFactory factory = new RestCrowdClientFactory();
		CrowdClient crowdClient = factory.newInstance(appURL, appName, appPassword );
		
		// Let's get the security cookie
		Cookie[] cookies = request.getCookies();
		String token = null;

		// Check Crowd Token Name
		String tokenName = "crowd.token_key";
		try{
			//Application 셋팅 정보 가져오기
			log.debug("尝试读取crowd信息");
		    CookieConfiguration cc = crowdClient.getCookieConfiguration();
		    if(cc.getName() != null){
		    	tokenName =  cc.getName();
		    }
		    log.debug("getSsoLoginUser:::::::::: TokenName : " + tokenName);
		    
		} catch (com.atlassian.crowd.exception.OperationFailedException e) { //1: occurs when it failed to fetch the crowd properties.
			log.error("OperationFailedException" + e.getMessage());
		} catch (InvalidAuthenticationException e) {
			log.error("InvalidAuthenticationException" + e.getMessage());
		} catch (ApplicationPermissionException e) {
			log.error("ApplicationPermissionException" + e.getMessage());
		}
		
		try{
			if (cookies != null) {
				// If several cookies share the token name, the last one in the array wins.
				for (Cookie cook : cookies) {
					if (tokenName.equals(cook.getName())) {
						token = cook.getValue();
					}
				}
			}      
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		// Check the plugin authentication by finding user via SSO token
		try{
			if (token != null) {
				// Without a matching cookie no Crowd call is made and the method returns null. The
				// same null result comes back when any of the caught Crowd exceptions occurs.
				loginUser = crowdClient.findUserFromSSOToken(token);
			}
		} catch (com.atlassian.crowd.exception.OperationFailedException e) { //2: occurs when it failed to find the user from sso token.
			log.error("OperationFailedException" + e.getMessage());		    
		} catch (InvalidAuthenticationException e) {
			log.error("InvalidAuthenticationException" + e.getMessage());
		} catch (ApplicationPermissionException e) {
			log.error("ApplicationPermissionException" + e.getMessage());
		} catch (InvalidTokenException e){
			log.error("InvalidTokenException" + e.getMessage());
		}
		return loginUser;
	}
}
