// Registers the Jira stand-in's user, group, application, settings, scheduler and mail services.
package standin;

final class AdminServices {
    private AdminServices() {
    }

    static void register(Host host) throws Exception {
        Scheduler scheduler = new Scheduler(host);
        host.register(new Applications(host), new Settings(host), new Mail(host), scheduler);
        host.web.page("/secure/admin/SchedulerAdmin.jspa", scheduler::page);
        host.web.page("/secure/useravatar", host.users::avatar);
    }
}
