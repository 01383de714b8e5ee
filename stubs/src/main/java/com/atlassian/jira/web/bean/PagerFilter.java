// Jira stand-in: Jira's pager filter (a small real one): where a page of results starts and its size.
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, -1);
    }

    public static PagerFilter newPageAlignedFilter(int index, int max) {
        return new PagerFilter(max > 0 ? index - index % max : 0, max);
    }

    public int getStart() {
        return start;
    }

    /** The page size; -1 for no limit. */
    public int getMax() {
        return max;
    }
}
