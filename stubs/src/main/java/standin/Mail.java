// The Jira stand-in's mail server: the default SMTP server writes each mail it is given as a file
// (headers, blank line, body) under <data folder>/mail/.
package standin;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Mail implements MailServerManager, SMTPMailServer {
    private final File folder;
    private final AtomicInteger sent = new AtomicInteger();

    Mail(Host host) {
        this.folder = new File(host.options.dataDir, "mail");
    }

    public boolean isDefaultSMTPMailServerDefined() {
        return true;
    }

    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    public String getDefaultFrom() {
        return "jira@localhost";
    }

    /**
     * Each mail is only written to a file and never sent over SMTP, and the default server is
     * always reported as defined, with a fixed sender address.
     */
    public void send(Email email) throws MailException {
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + sent.incrementAndGet() + ".eml";
        String text = "From: " + email.getFrom() + "\nTo: " + email.getTo() + "\nSubject: " + email.getSubject()
                + "\nContent-Type: " + email.getMimeType() + "; charset=" + email.getEncoding() + "\n\n" + email.getBody();
        try {
            folder.mkdirs();
            Files.write(new File(folder, name).toPath(), text.getBytes(Charset.forName(email.getEncoding())));
        } catch (IOException e) {
            throw new MailException("The mail could not be written", e);
        }
    }
}
