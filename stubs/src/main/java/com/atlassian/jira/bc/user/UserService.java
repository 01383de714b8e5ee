// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.jira.bc.user;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUserBuilder;
import com.atlassian.jira.util.ErrorCollection;

public interface UserService {
    RemoveUserFromApplicationValidationResult validateRemoveUserFromApplication(ApplicationUser loggedInUser, ApplicationUser user, ApplicationKey applicationKey);

    void removeUserFromApplication(RemoveUserFromApplicationValidationResult result);

    ApplicationUserBuilder newUserBuilder(ApplicationUser user);

    UpdateUserValidationResult validateUpdateUser(ApplicationUser user);

    void updateUser(UpdateUserValidationResult result);

    /** The outcome of a check; valid when it holds no error. */
    class ValidationResult {
        private final ErrorCollection errorCollection;

        ValidationResult(ErrorCollection errorCollection) {
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    class RemoveUserFromApplicationValidationResult extends ValidationResult {
        private final ApplicationUser user;
        private final ApplicationKey applicationKey;

        public RemoveUserFromApplicationValidationResult(ErrorCollection errors, ApplicationUser user, ApplicationKey applicationKey) {
            super(errors);
            this.user = user;
            this.applicationKey = applicationKey;
        }

        public ApplicationUser getUser() {
            return user;
        }

        public ApplicationKey getApplicationKey() {
            return applicationKey;
        }
    }

    class UpdateUserValidationResult extends ValidationResult {
        private final ApplicationUser applicationUser;

        public UpdateUserValidationResult(ErrorCollection errors, ApplicationUser applicationUser) {
            super(errors);
            this.applicationUser = applicationUser;
        }

        public ApplicationUser getApplicationUser() {
            return applicationUser;
        }
    }
}
