/*
 * Active Objects entity storing a template's text at unlimited length together with its type and
 * Im strings, loaded eagerly.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface IMTemplate extends Entity {
    String getType();
    void setType(String value);
    String getIm();
    void setIm(String value);
    @StringLength(StringLength.UNLIMITED)
    String getTemplate();
    void setTemplate(String value);
}
