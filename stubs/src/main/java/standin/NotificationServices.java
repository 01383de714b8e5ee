// Registers the Jira stand-in's filter, filter-subscription, notification-scheme, user-property and duration
// services, and the webwork1 actions and web-item pages (standin.Actions).
package standin;

final class NotificationServices {
    private NotificationServices() {
    }

    static void register(Host host) throws Exception {
        host.register(new Filters(host), new Notifications(host), new UserProperties(host));
        new Actions(host);
    }
}
