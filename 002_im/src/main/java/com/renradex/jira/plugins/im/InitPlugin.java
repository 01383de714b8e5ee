/*
 * Ties the filter-subscription IM jobs to the plugin lifecycle. Once Spring has set the bean's
 * properties, it registers itself with the event publisher so that it receives plugin-enabled
 * events. When such an event carries this plugin's key, it registers the jobs. On bean disposal it
 * first stops listening and then removes the job runner, so a late enable event cannot register
 * the jobs again during teardown.
 */
package com.renradex.jira.plugins.im;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.renradex.jira.plugins.im.api.IMFilterSubscriptionService;
import com.renradex.jira.plugins.im.servlet.ConfigServlet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@JiraComponent
@ExportAsService(InitPlugin.class)
public class InitPlugin implements InitializingBean, DisposableBean{;
    Logger log = LoggerFactory.getLogger(InitPlugin.class);
    IMFilterSubscriptionService imFilterSubscriptionService;

    @ComponentImport
    private final EventPublisher eventPublisher;
    @Inject
    public InitPlugin(IMFilterSubscriptionService imFilterSubscriptionService, EventPublisher eventPublisher){
        this.imFilterSubscriptionService = imFilterSubscriptionService;
        this.eventPublisher = eventPublisher;
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event){
        // Enable events for every plugin in Jira reach this listener, so the key comparison limits
        // job registration to this plugin's own enabling.
        if(ConfigServlet.PLUGIN_KEY.equals(event.getPlugin().getKey())){
            log.debug("REGISTER FILTER SUBSCRIPTION IM JOBS");
            imFilterSubscriptionService.registerJobs();
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        log.debug("UNREGISTER FILTER SUBSCRIPTION IM JOBS");
        imFilterSubscriptionService.unregisterJobRunner();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without this registration the @EventListener method would never be invoked.
        eventPublisher.register(this);
    }
}
