// Registers the Jira stand-in's user, group, application, settings, scheduler and mail services.
package standin;

final class AdminServices {
    private AdminServices() {
    }

    static void register(Host host) throws Exception {
    }
}
