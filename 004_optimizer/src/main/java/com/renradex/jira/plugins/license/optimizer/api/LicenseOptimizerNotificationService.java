/*
 * Contract for sending the license warning mail and checking for a default SMTP server.
 */
package com.renradex.jira.plugins.license.optimizer.api;

public interface LicenseOptimizerNotificationService {
  Boolean triggerNotification(Boolean test);
  Boolean isDefaultSMTPMailServerDefined();
}
