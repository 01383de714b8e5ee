// Jira stand-in: Jira's transition options (a small real one): which checks a transition skips.
package com.atlassian.jira.workflow;

public final class TransitionOptions {
    private final boolean skipConditions;
    private final boolean skipValidators;
    private final boolean skipPermissions;

    private TransitionOptions(boolean skipConditions, boolean skipValidators, boolean skipPermissions) {
        this.skipConditions = skipConditions;
        this.skipValidators = skipValidators;
        this.skipPermissions = skipPermissions;
    }

    public static TransitionOptions defaults() {
        return new Builder().build();
    }

    public boolean skipConditions() {
        return skipConditions;
    }

    public boolean skipValidators() {
        return skipValidators;
    }

    public boolean skipPermissions() {
        return skipPermissions;
    }

    /** Builds the options; by default nothing is skipped. */
    public static class Builder {
        private boolean skipConditions;
        private boolean skipValidators;
        private boolean skipPermissions;

        public Builder() {
        }

        public Builder skipConditions() {
            skipConditions = true;
            return this;
        }

        public Builder skipValidators() {
            skipValidators = true;
            return this;
        }

        public Builder skipPermissions() {
            skipPermissions = true;
            return this;
        }

        public TransitionOptions build() {
            return new TransitionOptions(skipConditions, skipValidators, skipPermissions);
        }
    }
}
