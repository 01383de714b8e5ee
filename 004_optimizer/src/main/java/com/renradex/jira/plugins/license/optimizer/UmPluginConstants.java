/*
 * Holds the plugin key and an enum of fixed strings. Most of these strings are property keys for
 * the optimizer's settings. DEFAULT_RULE_DAYS and DEFAULT_NOTIFICATION_THRESHOLD carry default
 * values ("30" and "80") instead of keys. getKey returns each string as given.
 */
package com.renradex.jira.plugins.license.optimizer;

public interface UmPluginConstants {

	public static final String PLUGIN_KEY = "com.renradex.jira.plugins.license.optimizer.renradex-license-optimizer-for-jira";	
	
	/**
	 * Code that reads a setting must check whether the constant is a key or a default, because
	 * getKey on a DEFAULT_ constant returns the value itself.
	 */
	public enum OptimizerRule {
		EXCLUDE_GROUPS("renradex.plugins.license.optimizer.exclude.groups")
		, EXCLUDE_USERS("renradex.plugins.license.optimizer.exclude.users")
		, RULE_DAYS("renradex.plugins.license.optimizer.days")
		, DEFAULT_RULE_DAYS("30")
		, INIT_LOGIN_INFO("renradex.plugins.license.optimizer.init.login.info")
		, NOTIFICATION_THRESHOLD("renradex.plugins.license.optimizer.notification.threshold")
		, DEFAULT_NOTIFICATION_THRESHOLD("80")
		, NOTIFICATION_GROUPS("renradex.plugins.license.optimizer.notification.groups")
		, NOTIFICATION_USERS("renradex.plugins.license.optimizer.notification.users")
		, JOB_ENABLED("renradex.plugins.license.optimizer.job.enabled")
		, NOTIFICATION_ENABLE("renradex.plugins.license.optimizer.notification.enabled")
		, NEXT_NOTIFICATION_DATE("renradex.plugins.license.optimizer.notification.next.date")
		, AUTO_LOGIN_ENABLE("renradex.plugins.license.optimizer.auto.login.enabled")
		, AUTO_LOGIN_LOGIN_CONTROL_GROUPS("renradex.plugins.license.optimizer.auto.login.login.control.groups")
		, AUTO_LOGIN_LICENSE_ACCESS_GROUPS("renradex.plugins.license.optimizer.auto.login.license.access.groups");
		
		/**
		 * Set once by the constructor for each constant. Renaming a key string changes which
		 * stored setting that constant refers to.
		 */
		private String key;
		OptimizerRule(String key) {
			this.key = key;
		}
		public String getKey() {
			return this.key;
		}
		
	}
}
