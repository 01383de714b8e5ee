/*
 * Plain data holder for an approval summary: a public list of SummaryList entries, also reachable
 * through a matching getter and setter.
 */
package com.renradex.jira.plugins.im.wechat;

import java.util.List;

public class ApprovalSummary {
    public List<SummaryList> summary_list;

    public List<SummaryList> getSummary_list() {
        return summary_list;
    }

    public void setSummary_list(List<SummaryList> summary_list) {
        this.summary_list = summary_list;
    }

}
