package com.renradex.jira.plugins.im.wechat;

/**
 * One summary line of an approval request: text and its language (e.g. "zh_CN").
 */
public class SummaryInfo {
    public String text;
    public String lang;
}
