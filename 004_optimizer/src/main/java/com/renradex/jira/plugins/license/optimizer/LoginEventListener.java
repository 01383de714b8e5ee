/*
 * Bean that hooks the license optimizer into Jira authentication. Once Spring has built it, it
 * registers with the event publisher and asks the optimizer service to initialise login activity.
 * On each BeforeUserAuthenticate event it resolves the username to a Jira user and, for users who
 * are not Jira administrators, calls the service's autoLogin. When Spring destroys the bean, it
 * unregisters so that events stop reaching it while the plugin is disabled.
 */
package com.renradex.jira.plugins.license.optimizer;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.BeforeUserAuthenticate;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ObjectUtils;

@Named
@UnrestrictedAccess
public class LoginEventListener implements InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(LoginEventListener.class);
	@ComponentImport
	private final EventPublisher eventPublisher;

	LicenseOptimizerService licenseOptimizerService;
	
    @Inject
    public LoginEventListener(
            EventPublisher eventPublisher, 
            LicenseOptimizerService licenseOptimizerService
            ){
        this.eventPublisher = eventPublisher;
        this.licenseOptimizerService = licenseOptimizerService;
    }
    
    @EventListener
    public void onBeforeUserAuthenticateEvent(BeforeUserAuthenticate beforeUserAuthenticate) {
    	String username = beforeUserAuthenticate.getUsername();
    	log.debug("beforeUserAuthenticate username : " +username);
    	
    	// An unknown username yields null here, and ObjectUtils.isEmpty(null) is true, so nothing
    	// further happens for that attempt.
    	ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByName(username);
		if (!ObjectUtils.isEmpty(appUser)) {
    		// Administrator status is decided by membership in the current Jira administrators
    		// collection, so administrators never reach autoLogin.
    		boolean isAdmin = ComponentAccessor.getUserUtil().getJiraAdministrators().contains(appUser);
        	if (!isAdmin) {
        		// IF Not Admin Then Run Auto Login Service
        		licenseOptimizerService.autoLogin(appUser);
        	}
    	}
    }
    

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("Enabling plugin");
        // Registration happens before InitLoginActivity, so if that call throws, the listener is
        // already registered while the bean fails to initialise.
        eventPublisher.register(this);
        licenseOptimizerService.InitLoginActivity();
    }

    @Override
    public void destroy() throws Exception {
        log.info("Disabling plugin");
         // Without this, the publisher would keep calling a disabled listener.
         eventPublisher.unregister(this);
    }
}
