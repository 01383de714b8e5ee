package com.renradex.jira.plugin.ut;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CharUtils {

    /**
     * Drops repeated ids and keeps the first occurrence of each in the original order.
     */
    public static List<String> removeDuplicate(List<String> list) {
        return new ArrayList<String>(new LinkedHashSet<String>(list));
    }

    /**
     * Turns a comma-separated list of user keys into the body of an SQL IN list, so
     * "alice, bob" gives 'alice','bob'. Each key is trimmed and single quotes are doubled.
     */
    public String split(String str) {
        List<String> keys = new ArrayList<String>();
        for (String key : str.split(",")) {
            keys.add("'" + key.trim().replace("'", "''") + "'");
        }
        return String.join(",", keys);
    }
}
