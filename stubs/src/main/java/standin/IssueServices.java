// Registers the Jira stand-in's project, issue, field, history, workflow and search services and their pages.
package standin;

final class IssueServices {
    private IssueServices() {
    }

    static void register(Host host) throws Exception {
    }
}
