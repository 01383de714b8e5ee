package com.renradex.jira.plugin.ut;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CharUtilsTest {

    @Test
    public void removeDuplicateKeepsFirstSeenOrder() {
        assertEquals(Arrays.asList("customfield_3", "customfield_1", "customfield_2"),
                CharUtils.removeDuplicate(Arrays.asList("customfield_3", "customfield_1", "customfield_3", "customfield_2", "customfield_1")));
    }

    @Test
    public void spiltQuotesTrimsAndEscapesKeys() {
        assertEquals("'alice','o''neil','bob'", new CharUtils().spilt(" alice , o'neil,bob"));
    }
}
