// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.crowd.model.user;

import java.util.Date;

public interface TimestampedUser extends com.atlassian.crowd.embedded.api.User {
    Date getCreatedDate();
}
