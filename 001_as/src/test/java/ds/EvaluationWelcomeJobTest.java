package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

/**
 * The "Evaluation Welcome Message" system job (ds.SystemJobs, ds.EmailScheduledTask with job_type
 * evaluation_welcome) run by the job scheduler from its ds_job row. System jobs have no scheduled
 * task row, so /viewjob run_job_now does not reach them; the system administrator's /job/notify
 * wakes the scheduler, which runs the rows that are due. The mail is read from ds_email_queue.
 */
class EvaluationWelcomeJobTest {
    private static final String EVALUATION_WELCOME_JOB = "0da96a82cf06450491c635c1ad28e8b2";

    private static EmbeddedServer fServer;

    @Test
    void dueJobQueuesTheWelcomeFromItsTemplateForEvaluationsBegunAWeekAgo() throws Exception {
        fServer = EmbeddedServer.get();
        String email = "eve.welcome@demo.test";
        EmbeddedServer.Response registration = fServer.client().post("/registration", "email", email, "first_name", "Eve",
            "last_name", "O'Welcome", "password", "secret123");
        assertEquals(200, registration.status, registration.body);
        // the 30-day evaluation began a week and an hour ago
        update("UPDATE rs_subscription SET `begin` = `begin` - INTERVAL 7 DAY - INTERVAL 1 HOUR "
            + "WHERE `user` = (SELECT ds_id FROM ds_user WHERE email = ?)", email);
        // the job's row is due: its last scheduled time
        update("UPDATE ds_job SET next_execution = next_execution - INTERVAL 1 DAY WHERE ds_id = ?", EVALUATION_WELCOME_JOB);
        String due = row("SELECT next_execution FROM ds_job WHERE ds_id = ?", EVALUATION_WELCOME_JOB).get("next_execution");

        EmbeddedServer.Client admin = fServer.client();
        assertEquals(302, admin.loginAsSystemAdmin().status);
        // this server started on an empty database, and /database/init starts no job scheduler: /upgrade
        // starts the background threads that are not running (DataServer.upgrade), as a start would
        EmbeddedServer.Response upgrade = admin.get("/upgrade");
        assertEquals("success", upgrade.body.trim(), upgrade.body);
        assertEquals(200, admin.get("/job/notify").status);

        // queued (or sent and logged, if a mail server happens to be up) with the variables filled in
        String subject = "Explore Analytics evaluation";
        Map<String, String> mail = await("SELECT content FROM ds_email_queue WHERE `to` = ? AND subject = ? "
            + "UNION ALL SELECT content FROM ds_email_log WHERE `to` = ? AND subject = ?", email, subject, email, subject);
        String template;
        try (InputStream in = getClass().getResourceAsStream("/ds/resources/evaluation_welcome.html");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            template = s.next();
        }
        assertTrue(template.contains("${first_name} ${last_name}"), template);
        assertEquals(template.replace("${first_name}", "Eve").replace("${last_name}", "O'Welcome"), mail.get("content"));

        // the row ran from its due time, and waits for the next day's
        Map<String, String> job = await("SELECT error, TIMESTAMPDIFF(HOUR, last_execution, next_execution) BETWEEN 23 AND 25 next_day "
            + "FROM ds_job WHERE ds_id = ? AND last_execution = ?", EVALUATION_WELCOME_JOB, due);
        assertNull(job.get("error"));
        assertEquals("1", job.get("next_day"));
    }

    private static void update(String sql, String... values) throws Exception {
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            assertEquals(1, s.executeUpdate(), sql);
        }
    }

    /** Asks every 100 ms, for up to 30 s, until the query has a row. */
    private static Map<String, String> await(String sql, String... values) throws Exception {
        for (int i = 0; i < 300; i++) {
            Map<String, String> row = row(sql, values);
            if (row != null) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row in 30 s: " + sql);
    }

    /** The first row of a query on the run's system catalog, by column label, or null. */
    private static Map<String, String> row(String sql, String... values) throws Exception {
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                }
                return row;
            }
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + fServer.getCatalog() + "?useSSL=false", "root", "");
    }
}
