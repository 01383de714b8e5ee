/*
 * Active Objects entity storing a single project id as a boxed Long.
 */
package com.renradex.jira.plugins.im.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface IMProject extends Entity {
    Long getPid();

    void setPid(Long value);
}
