/*
 * Active Objects entity holding an approval instance's status and its approval data as
 * unlimited-length text, loaded eagerly.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface ApprovalCache extends Entity {
    String getStatus();
    void setStatus(String value);
    String getInstance();
    void setInstance(String value);
    @StringLength(StringLength.UNLIMITED)
    String getApprovalData();
    void setApprovalData(String value);
}
