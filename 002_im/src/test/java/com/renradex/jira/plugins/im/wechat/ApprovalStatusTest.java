package com.renradex.jira.plugins.im.wechat;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The words must fit their readers: the details view (PENDING, never null) and the event job's
 * approve/reject word sets.
 */
public class ApprovalStatusTest {

    private static final List<String> APPROVE = Arrays.asList("pass", "paid", "approve", "approved", "agree");
    private static final List<String> REJECT = Arrays.asList("reject", "rejected", "refuse");

    @Test
    public void codesMapToTheWordsTheirReadersExpect() {
        assertEquals("PENDING", ApprovalStatus.getNameByCode(1));
        assertTrue(APPROVE.contains(ApprovalStatus.getTypeByCode(2).toLowerCase()));
        assertTrue(APPROVE.contains(ApprovalStatus.getTypeByCode(10).toLowerCase()));
        assertTrue(REJECT.contains(ApprovalStatus.getTypeByCode(3).toLowerCase()));
        assertNull(ApprovalStatus.getTypeByCode(99));
        for (int code = -1; code <= 20; code++) {
            assertNotNull(ApprovalStatus.getNameByCode(code));
        }
    }
}
