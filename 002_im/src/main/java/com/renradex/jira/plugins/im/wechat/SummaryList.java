/*
 * Plain data holder for one summary entry: a public list of SummaryInfo items with a matching
 * getter and setter.
 */
package com.renradex.jira.plugins.im.wechat;

import java.util.List;

public class SummaryList {
    public List<SummaryInfo> summary_info;

    public List<SummaryInfo> getSummary_info() {
        return summary_info;
    }

    public void setSummary_info(List<SummaryInfo> summary_info) {
        this.summary_info = summary_info;
    }
}
