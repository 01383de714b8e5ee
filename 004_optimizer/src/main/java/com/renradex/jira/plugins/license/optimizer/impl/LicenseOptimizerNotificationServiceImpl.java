/*
 * Sends license warning mail for Jira Software and Jira Service Management. Unless in test mode,
 * triggerNotification first checks the stored toggle and next-notification date. It then reads
 * each product's days to expiry and seat usage through LicenseOptimizerService, and each product
 * that crosses the threshold or expires within 90 days adds its details to parallel lists.
 * getNotificationEmails collects recipients, getEmailBody fills the HTML template from those
 * lists, and sendMail delivers through the default SMTP server. The shared date format both reads
 * the stored date and writes the next one, seven days out, after a successful send.
 */
package com.renradex.jira.plugins.license.optimizer.impl;

import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.I18nResolver;
import com.renradex.jira.plugins.license.optimizer.UmPluginSetting;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerNotificationService;
import com.renradex.jira.plugins.license.optimizer.api.LicenseOptimizerService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService({LicenseOptimizerNotificationService.class})
@Named("licenseOptimizerNotificationService")
public class LicenseOptimizerNotificationServiceImpl implements LicenseOptimizerNotificationService {
  private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerNotificationServiceImpl.class);
  // Pattern shared by the stored next-notification date and the expiry dates in the mail, so a
  // stored value must read as year-month-day with dashes or the parse in triggerNotification
  // fails.
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
  // Injected through the constructor; setting supplies the toggle, threshold, recipient lists and
  // next date that triggerNotification reads and updates.
  UmPluginSetting setting;
  GroupManager groupManager;
  UserManager userManager;
  LicenseOptimizerService licenseOptimizerService;
  I18nResolver i18n;

  @Inject
  public LicenseOptimizerNotificationServiceImpl(UmPluginSetting setting,
                                                 GroupManager groupManager,
                                                 UserManager userManager,
                                                 LicenseOptimizerService licenseOptimizerService,
                                                 I18nResolver i18n
  ) {
    this.setting = setting;
    this.groupManager = groupManager;
    this.userManager = userManager;
    this.licenseOptimizerService = licenseOptimizerService;
    this.i18n = i18n;
  }

  // Merges the mail addresses of configured users and of members of configured groups into one
  // set, so a person listed both ways is mailed once. Either list may be null and is then skipped;
  // an exception while resolving one user or group is logged and only that entry is dropped, so
  // one bad name does not stop the rest.
  public Set<String> getNotificationEmails() {
    log.debug("getNotificationEmails has been called");
    Set<String> emails = new HashSet<>();
    List<String> notificationGroups = setting.getMailGroups();
    List<String> notificationUsers = setting.getMailUsers();

    if (notificationUsers != null) {
      log.debug("get email address from notificationUsers");
      for (String username : notificationUsers) {
        try {
          ApplicationUser user = userManager.getUserByName(username);
          String email = user.getEmailAddress();
          emails.add(email);
        } catch (Exception e) {
          log.error(e.getMessage());
          e.printStackTrace();
        }
      }
    }
    if (notificationGroups != null) {
      log.debug("get email address from notificationGroups");
      for (String groupname : notificationGroups) {
        try {
          Collection<ApplicationUser> groupMembers = groupManager.getUsersInGroup(groupname);
          // Members past the tenth, in the collection's iteration order, receive no mail.
          Iterator<ApplicationUser> iterator = groupMembers.iterator();
          // take at most 10 members of each group
          for (int limit = 0; iterator.hasNext() && limit < 10; limit++) {
            ApplicationUser user = iterator.next();
            String email = user.getEmailAddress();
            emails.add(email);
          }
        } catch (Exception e) {
          log.error(e.getMessage());
          e.printStackTrace();
        }
      }
    }
    // An empty set makes triggerNotification skip sending and leave the next date unchanged.
    return emails;
  }

  // Returns true only when a mail was actually sent. With test true the toggle and date gates are
  // skipped and both product blocks run regardless of usage or expiry, so a test mail goes out
  // whenever recipients and a default SMTP server exist.
  @Override
  public Boolean triggerNotification(Boolean test) {
    log.debug("triggerNotification has been called");
    String notification_enabled = setting.getNotificationEnabled();
    if (!test) {
      // Compared with the exact, case-sensitive string "true"; any other value, such as "TRUE",
      // counts as off.
      if (!notification_enabled.equals("true")) {
        log.debug("notification toggle is off");
        return false;
      }
      String nextNotificationDate = setting.getNextNotificationDate();
      log.debug("nextNotificationDate: {}", nextNotificationDate);
      try {
        // The parsed date is midnight at the start of that day, so a stored date of today triggers
        // as soon as the day begins, while tomorrow's waits. A value that cannot be parsed ends
        // the call with false.
        Date nextDate = sdf.parse(nextNotificationDate);
        Boolean trigger = nextDate.before(new Date());
        if (!trigger) {
          log.debug("next notification will send at " + nextNotificationDate);
          return false;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    // Parsed as a long in every check below, including inside the product blocks in test mode, so
    // it must hold a whole number such as 50.
    String threshold = setting.getNotificationThreshold();
    // If the lookup throws (the product is not installed or not licensed), usage stays 0 and days
    // left stays 365, so neither the threshold nor the expiry flags the product.
    Long JSWlicenseUsage = 0L;
    Integer JSWDaysLeft = 365;
    try {
      JiraLicense JSWLicense = licenseOptimizerService.getLicense(ApplicationKeys.SOFTWARE);
      JSWDaysLeft = JSWLicense.getNumberOfDaysBeforeExpiry();
      JSWlicenseUsage = licenseOptimizerService.getLicenseUsage(ApplicationKeys.SOFTWARE);
    } catch (Exception e) {
    }
    Integer JSMDaysLeft = 365;
    Long JSMlicenseUsage = 0L;
    try {
      JiraLicense JSMLicense = licenseOptimizerService.getLicense(ApplicationKeys.SERVICE_DESK);
      JSMDaysLeft = JSMLicense.getNumberOfDaysBeforeExpiry();
      JSMlicenseUsage = licenseOptimizerService.getLicenseUsage(ApplicationKeys.SERVICE_DESK);
    } catch (Exception e) {
    }

    Boolean JSMNotification = false;
    Boolean JSWNotification = false;
    String subject = "";
    String body = "";
    // Parallel lists: each product whose license is found adds one entry to every list, Service
    // Management before Software, so position i in each list describes the same product.
    List<String> sens = new ArrayList<>();
    List<String> products = new ArrayList<>();
    List<String> expiring = new ArrayList<>();
    List<String> maxNumberOfUsers = new ArrayList<>();
    List<String> consumingUsers = new ArrayList<>();
    // The mail's description, set by the checks below; the Software check comes last and wins.
    String desc = "";

    // check JSM notification
    log.debug("check JSM notification trigger");
    // Triggers when seats used reach the threshold or expiry is 90 days or fewer away; e.g.
    // threshold 50 with usage 50 fires, while usage 49 with 91 days left does not.
    if (test || Long.parseLong(threshold) <= JSMlicenseUsage || JSMDaysLeft <= 90) {
      JSMNotification = true;
      log.debug("JSMNotification: " + JSMNotification);
      subject = "Jira Service Management license warning";
      if (JSMDaysLeft <= 90) {
        desc = "expiring";
      }
      if (Long.parseLong(threshold) <= JSMlicenseUsage) {
        desc = "consuming";
      }
      // Checked after the single cases so that meeting both conditions overrides them with "both".
      if (Long.parseLong(threshold) <= JSMlicenseUsage && JSMDaysLeft <= 90) {
        desc = "both";
      }
      // The license is fetched again here; if it is null or any call throws, the product is left
      // out of every list, yet the subject set above still stands.
      try {
        JiraLicense JSMLicense = licenseOptimizerService.getLicense(ApplicationKeys.SERVICE_DESK);
        if (JSMLicense != null) {
          products.add("Jira Service Management");
          sens.add(JSMLicense.getSupportEntitlementNumber());
          expiring.add(JSMLicense.getExpiryDate() == null ? i18n.getText("com.renradex.concept.never") : sdf.format(JSMLicense.getExpiryDate()));
          int maxNumberOfUser = JSMLicense.getMaximumNumberOfUsers();
          // A maximum of -1 is shown as the localized unlimited text instead of the number.
          if (maxNumberOfUser == -1) {
            maxNumberOfUsers.add(i18n.getText("com.renradex.concept.unlimited"));
          } else {
            maxNumberOfUsers.add(String.valueOf(maxNumberOfUser));
          }
          consumingUsers.add(String.valueOf(licenseOptimizerService.countLicenseConsumingUsers(ApplicationKeys.SERVICE_DESK)));
        }
      } catch (Exception e) {
      }
      log.debug("JSMNotification = false");
    }

    //check JSW notification trigger
    log.debug("check JSW notification trigger");
    // Same rule as the Service Management check; when, in test mode, Software meets neither
    // condition, desc keeps the value set above.
    if (test || Long.parseLong(threshold) <= JSWlicenseUsage || JSWDaysLeft <= 90) {
      JSWNotification = true;
      log.debug("JSWNotification: " + JSWNotification);
      subject = "Jira Software license warning";
      if (JSWDaysLeft <= 90) {
        desc = "expiring";
      }
      if (Long.parseLong(threshold) <= JSWlicenseUsage) {
        desc = "consuming";
      }
      if (Long.parseLong(threshold) <= JSWlicenseUsage && JSWDaysLeft <= 90) {
        desc = "both";
      }
      try {
        JiraLicense JSWLicense = licenseOptimizerService.getLicense(ApplicationKeys.SOFTWARE);
        if (JSWLicense != null) {
          products.add("Jira Software");
          sens.add(JSWLicense.getSupportEntitlementNumber());
          expiring.add(JSWLicense.getExpiryDate() == null ? i18n.getText("com.renradex.concept.never") : sdf.format(JSWLicense.getExpiryDate()));
          int maxNumberOfUser = JSWLicense.getMaximumNumberOfUsers();
          if (maxNumberOfUser == -1) {
            maxNumberOfUsers.add(i18n.getText("com.renradex.concept.unlimited"));
          } else {
            maxNumberOfUsers.add(String.valueOf(maxNumberOfUser));
          }
          consumingUsers.add(String.valueOf(licenseOptimizerService.countLicenseConsumingUsers(ApplicationKeys.SOFTWARE)));
        }
      } catch (Exception e) {
      }
      log.debug("JSWNotification = true");
    }

    // When both products are flagged, the per-product subject is replaced with a combined one.
    if (JSMNotification && JSWNotification) {
      subject = "Jira license warning";
      log.debug("notification subject: {}", subject);
    }

    // A non-empty subject means at least one product block ran. The next date moves forward only
    // after a successful send, so when recipients are missing or sending fails the next call tries
    // again.
    if (subject.length() > 0) {
      log.debug("notification subject:: {}", subject);
      Set<String> emailLists = getNotificationEmails();
      if (emailLists.size() > 0) {
        body = getEmailBody(desc, products, sens, expiring, maxNumberOfUsers, consumingUsers);
        if (sendMail(emailLists, subject, body)) {
          log.debug("update next notification date");
          setting.setNextNotificationDate(getNextNotificationDate());
          return true;
        }
      }
    }
    log.debug("notification mail not need to send");
    return false;
  }

  // Adds seven calendar days to the current local time and formats the result with the shared
  // pattern; Calendar rolls over month ends, so a call on the 28th of a 30-day month yields the
  // 5th of the next month.
  private String getNextNotificationDate() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, 7);
    return sdf.format(c.getTime());
  }

  @Override
  public Boolean isDefaultSMTPMailServerDefined() {
    MailServerManager mailServerManager = MailFactory.getServerManager();
    return mailServerManager.isDefaultSMTPMailServerDefined();
  }

  // Puts all recipients into one comma-separated address field, so one message goes to every
  // address. The sender is the server's default from address and the body is sent as UTF-8 HTML.
  // Returns false when no default SMTP server is configured or sending throws, which keeps the
  // next notification date unchanged.
  private Boolean sendMail(Set<String> address, String subject, String body) {
    log.debug("sendMail has been called");
    MailServerManager mailServerManager = MailFactory.getServerManager();
    if (!isDefaultSMTPMailServerDefined()) {
      log.info("The default SMTP mail server is not defined.");
      return false;
    }
    SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
    try {
      Email email = new Email(StringUtils.join(address, ","));
      email.setFrom(mailServer.getDefaultFrom());
      email.setSubject(subject);
      email.setMimeType("text/html");
      email.setBody(body);
      email.setEncoding("UTF-8");
      mailServer.send(email);
      log.debug("notification has been send");
      return true;
    } catch (Exception e) {
      log.error(e.getMessage());
      e.printStackTrace();
    }
    return false;
  }

  // Loads the HTML template from the classpath through the thread's context class loader and
  // replaces its ${name} placeholders with the base URL, localized labels and the comma-joined
  // product lists. If reading the template throws, the body stays empty and so does the result;
  // placeholders without a value are left as written.
  public String getEmailBody(String desc, List<String> products, List<String> sens, List<String> expiring,
                             List<String> maxNumberOfUsers, List<String> consumingUsers) {
    String body = "";
    try {
      InputStream inputStream = Thread.currentThread().getContextClassLoader()
          .getResourceAsStream("templates/email/email_template.html");
      body = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
    }
    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    // Labels use the locale of the user in the current authentication context, not a fixed
    // language.
    Locale defaultLocale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
    Map<String, String> valuesMap = new HashMap<>();
    valuesMap.put("baseUrl", baseUrl);
    valuesMap.put("title", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.title"));
    valuesMap.put("hello", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.hello"));
    // An empty or unrecognized desc yields an empty description line.
    switch (desc) {
      case "expiring": {
        valuesMap.put("desc", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.expiring.soon"));
        break;
      }
      case "consuming": {
        valuesMap.put("desc", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.active.users.warn"));
        break;
      }
      case "both": {
        valuesMap.put("desc", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.expiring.soon.and.active.users.warn"));
        break;
      }
      default:
        valuesMap.put("desc", "");
    }
    valuesMap.put("product_field", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.product"));
    // Each list is joined in its own order, so entries line up by position, e.g. "Jira Service
    // Management,Jira Software" with the two matching expiry dates.
    valuesMap.put("product_value", StringUtils.join(products, ","));
    valuesMap.put("sen", StringUtils.join(sens, ","));
    valuesMap.put("expiration_field", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.expiration"));
    valuesMap.put("expiration_value", StringUtils.join(expiring, ","));
    valuesMap.put("max_number_of_users_field", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.max.number.of.users"));
    valuesMap.put("max_number_of_users_value", StringUtils.join(maxNumberOfUsers, ","));
    valuesMap.put("consuming_users_field", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.consuming.users.count"));
    valuesMap.put("consuming_users_value", StringUtils.join(consumingUsers, ","));
    valuesMap.put("renew_info", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.renew"));
    valuesMap.put("send_by", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.send.by"));
    valuesMap.put("view_details", i18n.getText(defaultLocale, "com.renradex.plugins.mail.template.view.details.desc"));


    StringSubstitutor stringSubstitutor = new StringSubstitutor(valuesMap);
    String result = stringSubstitutor.replace(body);
    log.debug("got template message");
    return result;
  }
}
