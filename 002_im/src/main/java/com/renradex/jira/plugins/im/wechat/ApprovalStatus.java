package com.renradex.jira.plugins.im.wechat;

/**
 * WeCom approval status codes (sp_status) and their words. The words are upper case and each has
 * the i18n key com.renradex.jira.plugins.im.approval.status.&lt;lower case word&gt;.
 */
public class ApprovalStatus {

    /**
     * Display word of a code: 1 PENDING, 2 APPROVED, 3 REJECTED, 4 and 6 (approved, then revoked)
     * REVOKED, 7 DELETED, 10 PAID; any other code, 0 included, gives NONE. Never null.
     */
    public static String getNameByCode(int code) {
        switch (code) {
            case 1:
                return "PENDING";
            case 2:
                return "APPROVED";
            case 3:
                return "REJECTED";
            case 4:
            case 6:
                return "REVOKED";
            case 7:
                return "DELETED";
            case 10:
                return "PAID";
            default:
                return "NONE";
        }
    }

    /**
     * Status recorded for a callback event: only the deciding codes 2 (APPROVED), 3 (REJECTED) and
     * 10 (PAID), which the event job turns into transitions. Any other code gives null (not
     * recorded).
     */
    public static String getTypeByCode(int spStatus) {
        return spStatus == 2 || spStatus == 3 || spStatus == 10 ? getNameByCode(spStatus) : null;
    }
}
