/*
 * Active Objects entity pairing a date and an application with counts of active users, logins and
 * maximum licensed users; @Preload fetches every column with each row.
 */
package com.renradex.jira.plugins.license.optimizer.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ActivitySummary extends Entity {

  Date getDate();

  void setDate(Date date);

  Integer getActiveUserCount();

  void setActiveUserCount(Integer count);

  Integer getLoginCount();

  void setLoginCount(Integer count);

  Integer getMaxLicenseUserCount();

  void setMaxLicenseUserCount(Integer count);

  String getApplication();

  void setApplication(String application);
}
