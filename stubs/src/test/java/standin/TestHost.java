// Test support for the plug-ins' tests: one Jira stand-in per test JVM (free port, fresh data folder)
// with the plug-ins given as class folders, and a small HTTP client that logs in with HTTP Basic.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class TestHost {
    private static Host host;

    private TestHost() {
    }

    /** Starts the stand-in once per JVM with these plug-in folders (relative to the module), e.g. "target/classes". */
    public static synchronized Host start(String... pluginFolders) throws Exception {
        if (host == null) {
            File data = new File("target/standin-test-data");
            FileUtils.deleteQuietly(data);
            Host.Options options = new Host.Options();
            options.port = 0;
            options.dataDir = data;
            for (String folder : pluginFolders) {
                options.plugins.add(new File(folder));
            }
            host = Host.start(options);
        }
        return host;
    }

    /** A finished HTTP exchange. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    public static Reply get(String user, String path) throws Exception {
        return call("GET", user, path, null, null);
    }

    public static Reply post(String user, String path, String form) throws Exception {
        return call("POST", user, path, "application/x-www-form-urlencoded", form);
    }

    public static Reply postJson(String user, String path, String json) throws Exception {
        return call("POST", user, path, "application/json", json);
    }

    /** One request to the stand-in; user null means logged out, otherwise its password equals its name (seed). */
    public static Reply call(String method, String user, String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.baseUrl + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (user != null) {
            String pair = user + ":" + user;
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
            in.close();
        }
        return new Reply(status, text, c.getHeaderField("Location"));
    }
}
