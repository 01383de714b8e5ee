/*
 * Active Objects entity for one logged error: its type, its date, and the error text stored at
 * unlimited length.
 */
package com.renradex.jira.plugins.im.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface IMLog extends Entity {
    String getType();
    void setType(String paramString);
    Date getDate();
    void setDate(Date paramDate);
    @StringLength(StringLength.UNLIMITED)
    String getError();
    void setError(String paramString);
}
