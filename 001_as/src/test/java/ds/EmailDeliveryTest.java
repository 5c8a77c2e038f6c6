package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The e-mail thread sends queued mail to GreenMail's standalone server (target/mail, copied by the
 * build) over SMTPS with the login EmbeddedServer configures; the mail is read back from the
 * recipient's mailbox over IMAP. The server runs in a JVM of its own: in this one it would share
 * javax.mail's default Session, which ds.Email keeps with its own login.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmailDeliveryTest {
    private static final File GREENMAIL_JAR = new File("target/mail/greenmail-standalone.jar");

    private static EmbeddedServer fServer;
    private Process fMailServer;
    private int fImapPort;

    @BeforeAll
    static void startServer() throws Exception {
        fServer = EmbeddedServer.get();
        trustGreenMailCertificate();
    }

    @AfterEach
    void stopMailServer() throws Exception {
        if (fMailServer != null) {
            fMailServer.destroy();
            fMailServer.waitFor();
        }
    }

    @Test
    @Order(1)
    void registrationDeliversTheActivationMailAndLogsIt() throws Exception {
        startMailServer(EmbeddedServer.SMTP_PASSWORD);
        String email = "ann.mail@mail.test";
        fServer.register(email, "Ann", "Mailer", null);

        MimeMessage mail = awaitMail(email);
        assertEquals(email, ((InternetAddress) mail.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("explore@localhost", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("Enclosed is your account activation", mail.getSubject());
        String body = ((String) mail.getContent()).replace("\r\n", "\n");
        Matcher link = Pattern.compile("Ann Mailer,\n\nThank you for your registration\\.\n\nTo activate your new account, "
            + "please visit the following URL:\n\n" + Pattern.quote("http://127.0.0.1:" + fServer.getPort())
            + "(/registration/activate\\?code=(\\S+))\n\nThank You!\n\nAcme Insights Support\n\nsupport@localhost\n?").matcher(body);
        assertTrue(link.matches(), body);
        // the link opens the activation of its code
        EmbeddedServer.Response activation = fServer.client().get(link.group(1));
        assertEquals(200, activation.status, activation.body);
        String code = URLDecoder.decode(link.group(2), "UTF-8");
        assertTrue(activation.body.contains("name=\"code\" value=\"" + code + "\""), activation.body);

        // sent: the queue row is replaced by a log row; the queue keeps no pending mail (also the earlier tests')
        EmbeddedServer.await(() -> fServer.row("SELECT COUNT(*) n FROM ds_email_queue WHERE status = 'pending' OR `to` = ?", email).get("n").equals("0") ? "" : null);
        assertEquals("Enclosed is your account activation", fServer.row("SELECT subject FROM ds_email_log WHERE `to` = ?", email).get("subject"));
    }

    @Test
    @Order(2)
    void loginRefusedByTheServerEndsTheQueueRowInError() throws Exception {
        // the server knows the user by another password
        startMailServer("not-" + EmbeddedServer.SMTP_PASSWORD);
        // a work cycle that sends nothing forgets a mail queued meanwhile (Email.doWorkCycle): the first
        // test has sent every pending mail, so no cycle runs now
        EmbeddedServer.await(() -> fServer.row("SELECT COUNT(*) n FROM ds_email_queue WHERE status = 'pending'").get("n").equals("0") ? "" : null);
        String email = "bob.mail@mail.test";
        fServer.register(email, "Bob", "Mailer", null);

        Map<String, String> queued = EmbeddedServer.await(() -> fServer.row("SELECT status, error, TIMESTAMPDIFF(SECOND, ds_created, ds_updated) seconds "
            + "FROM ds_email_queue WHERE `to` = ? AND status <> 'pending'", email));
        assertEquals("error", queued.get("status"));
        // marked after two attempts (ds.mail_retry_count 1), two seconds apart (ds.mail_retry_seconds)
        assertTrue(Integer.parseInt(queued.get("seconds")) >= 2, queued.get("seconds"));
        assertTrue(queued.get("error").startsWith("javax.mail.AuthenticationFailedException"), queued.get("error"));
        assertNull(fServer.row("SELECT ds_id FROM ds_email_log WHERE `to` = ?", email));
    }

    /** Starts GreenMail: SMTPS on EmbeddedServer.SMTP_PORT for its user with this password, IMAP on a free port. */
    private void startMailServer(String password) throws Exception {
        fImapPort = EmbeddedServer.freePort();
        // with the TLSv1 of ds.Email (the pom gives this JVM src/main/conf/tls1.security)
        fMailServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.security.properties=" + System.getProperty("java.security.properties"), "-Dgreenmail.smtps.hostname=127.0.0.1", "-Dgreenmail.smtps.port=" + EmbeddedServer.SMTP_PORT,
            "-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=" + fImapPort,
            "-Dgreenmail.users=" + EmbeddedServer.SMTP_USER + ":" + password + "@localhost", "-jar", GREENMAIL_JAR.getPath())
            .redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/mail/greenmail-test.log"))).start();
        EmbeddedServer.await(() -> {
            try (Socket smtps = new Socket("127.0.0.1", EmbeddedServer.SMTP_PORT); Socket imap = new Socket("127.0.0.1", fImapPort)) {
                return "";
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The first mail in the mailbox of the address; GreenMail makes it on delivery, with the address as login and password. */
    private MimeMessage awaitMail(String address) throws Exception {
        return EmbeddedServer.await(() -> {
            Store store = Session.getInstance(new Properties()).getStore("imap");
            try {
                store.connect("127.0.0.1", fImapPort, address, address);
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_ONLY);
                return inbox.getMessageCount() == 0 ? null : new MimeMessage((MimeMessage) inbox.getMessage(1));
            } catch (javax.mail.AuthenticationFailedException e) {
                return null;
            } finally {
                store.close();
            }
        });
    }

    /** The JVM's default SSL context (ds.Email's SSL sockets) trusts the certificate GreenMail ships, as the start's trust store does. */
    private static void trustGreenMailCertificate() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        int i = 0;
        for (X509Certificate ca : ((X509TrustManager) jdk.getTrustManagers()[0]).getAcceptedIssuers()) {
            trust.setCertificateEntry("jdk" + i++, ca);
        }
        KeyStore greenMail = KeyStore.getInstance("PKCS12");
        try (JarFile jar = new JarFile(GREENMAIL_JAR); InputStream in = jar.getInputStream(jar.getEntry("greenmail.p12"))) {
            greenMail.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("greenmail", greenMail.getCertificate("greenmail"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }
}
