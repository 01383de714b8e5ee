/*
 * Active Objects entity pairing an approval id with a template string, loaded eagerly.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ApprovalTemplate extends Entity {
    String getApprovalId();
    void setApprovalId(String value);
    String getTemplate();
    void setTemplate(String value);
}
