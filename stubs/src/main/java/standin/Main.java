// Start of the Jira stand-in: opens the database, loads the seed and the plug-in jars, serves HTTP.
package standin;

public class Main {
    public static void main(String[] args) throws Exception {
        Host host = Host.start(Host.Options.parse(args));
        System.out.println("Jira stand-in is up at " + host.baseUrl + " (log in at " + host.baseUrl + "/login.jsp)");
        host.join();
    }
}
