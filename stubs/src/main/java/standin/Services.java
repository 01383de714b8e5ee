// Registers the Jira stand-in's host services beyond the core, and mounts the outside servers' stand-ins.
package standin;

import standin.im.ImServers;

final class Services {
    private Services() {
    }

    static void registerAll(Host host) throws Exception {
        AdminServices.register(host);
        IssueServices.register(host);
        NotificationServices.register(host);
        ImServers im = new ImServers(host.seed.getAsJsonObject("im"));
        host.register(im);
        host.web.page("/standin/im/", (path, req, resp) -> {
            if (!im.handle(path.substring("/standin/im".length()), req, resp)) {
                resp.sendError(404);
            }
        });
    }
}
