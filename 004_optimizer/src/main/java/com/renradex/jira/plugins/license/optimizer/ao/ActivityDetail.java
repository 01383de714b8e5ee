/*
 * Active Objects entity holding a date, a user name and an application; @Preload fetches every
 * column with each row.
 */
package com.renradex.jira.plugins.license.optimizer.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ActivityDetail extends Entity {

  Date getDate();

  void setDate(Date date);

  String getUser();

  void setUser(String user);

  String getApplication();

  void setApplication(String application);
}
