package com.renradex.jira.plugins.im.wechat;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The words must fit their readers: the details view (PENDING, never null) and the callback, which records no
 * word for a code that decides nothing. The event job's reading of the deciding words is in ImIssueSideRulesTest.
 */
public class ApprovalStatusTest {

    @Test
    public void codesMapToTheWordsTheirReadersExpect() {
        assertEquals("PENDING", ApprovalStatus.getNameByCode(1));
        assertNull(ApprovalStatus.getTypeByCode(99));
        for (int code = -1; code <= 20; code++) {
            assertNotNull(ApprovalStatus.getNameByCode(code));
        }
    }
}
