// Jira stand-in: the base of Jira's webwork1 actions (on webwork's ActionSupport): the logged-in user and
// redirects. The host dispatches the actions (standin.Actions) and renders the view their result names.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.servlet.http.HttpServletResponse;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport {
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /** Redirects (a path starting with "/" is under the context path) and returns "none": no view is rendered. */
    public String getRedirect(String url) {
        HttpServletResponse response = ServletActionContext.getResponse();
        try {
            response.sendRedirect(url.startsWith("/") ? ServletActionContext.getRequest().getContextPath() + url : url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NONE;
    }
}
