package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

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
        fServer.register(email, "Eve", "O'Welcome", null);
        // the 30-day evaluation began a week and an hour ago
        assertEquals(1, fServer.update("UPDATE rs_subscription SET `begin` = `begin` - INTERVAL 7 DAY - INTERVAL 1 HOUR "
            + "WHERE `user` = (SELECT ds_id FROM ds_user WHERE email = ?)", email));
        // the job's row is due: its last scheduled time
        assertEquals(1, fServer.update("UPDATE ds_job SET next_execution = next_execution - INTERVAL 1 DAY WHERE ds_id = ?",
            EVALUATION_WELCOME_JOB));
        String due = fServer.row("SELECT next_execution FROM ds_job WHERE ds_id = ?", EVALUATION_WELCOME_JOB).get("next_execution");

        EmbeddedServer.Client admin = fServer.client();
        assertEquals(302, admin.loginAsSystemAdmin().status);
        // this server started on an empty database, and /database/init starts no job scheduler: /upgrade
        // starts the background threads that are not running (DataServer.upgrade), as a start would
        EmbeddedServer.Response upgrade = admin.get("/upgrade");
        assertEquals("success", upgrade.body.trim(), upgrade.body);
        assertEquals(200, admin.get("/job/notify").status);

        // queued (or sent and logged, if a mail server happens to be up) with the variables filled in
        String subject = "Explore Analytics evaluation";
        Map<String, String> mail = EmbeddedServer.await(() -> fServer.row("SELECT content FROM ds_email_queue WHERE `to` = ? AND subject = ? "
            + "UNION ALL SELECT content FROM ds_email_log WHERE `to` = ? AND subject = ?", email, subject, email, subject));
        String template = StringUtil.streamToString(getClass().getResourceAsStream("/ds/resources/evaluation_welcome.html"));
        assertTrue(template.contains("${first_name} ${last_name}"), template);
        assertEquals(template.replace("${first_name}", "Eve").replace("${last_name}", "O'Welcome"), mail.get("content"));

        // the row ran from its due time, and waits for the next day's
        Map<String, String> job = EmbeddedServer.await(() -> fServer.row("SELECT error, "
            + "TIMESTAMPDIFF(HOUR, last_execution, next_execution) BETWEEN 23 AND 25 next_day "
            + "FROM ds_job WHERE ds_id = ? AND last_execution = ?", EVALUATION_WELCOME_JOB, due));
        assertNull(job.get("error"));
        assertEquals("1", job.get("next_day"));
    }
}
