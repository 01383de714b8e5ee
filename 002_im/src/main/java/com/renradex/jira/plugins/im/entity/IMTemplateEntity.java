/*
 * Pairs an im string with a template string in a mutable bean; both start as null and are stored
 * unchanged.
 */
package com.renradex.jira.plugins.im.entity;

public class IMTemplateEntity {

    String im;
    String template;

    public String getIm() {
        return im;
    }

    public void setIm(String im) {
        this.im = im;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

}
