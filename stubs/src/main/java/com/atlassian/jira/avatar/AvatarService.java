// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {
    URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size);
}
