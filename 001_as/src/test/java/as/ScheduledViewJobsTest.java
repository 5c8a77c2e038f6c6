/*
 * Checks the jobs a user can put on a view. Each test builds a fresh list view, posts the schedule
 * form that schedule assembles, triggers the task at once through /viewjob run_job_now with its
 * task id and type, and then checks the job's results: mails in the queue or log, or rows in the
 * trend table read back through a new list view.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * The jobs a user schedules on a view (/view schedule and add_track_trend) run at once through
 * /viewjob run_job_now: as.ViewScheduledTask publishes the view and queues the mail with its link,
 * as.ViewTrackTrendScheduledTask appends a dated snapshot of the view to its trend table.
 */
class ScheduledViewJobsTest {

    @Test
    void scheduledViewMailsTheLinkOfItsPublishedCopyToEachRecipient() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn("owner@scheduling.test", "Sam", "Schedule");
        String view = browser.listView("sched_mail_sales", "region,amount\nEast,10\nWest,32\n");

        // The schedule reply gives the task_id that run_job_now needs; ${link} in the content is
        // replaced by the published copy's address.
        String taskId = browser.post("/view/" + view, schedule("s_action", "schedule", "name", "sched_mail_pub", "label", "Sales Mail",
            "type", "live", "require_login", "true", "email_list", "ann@scheduling.test,bob@scheduling.test",
            "subject", "Weekly sales", "content", "Sales: ${link}")).succeeded().getString("task_id");
        browser.post("/viewjob", "s_ajax", "yes", "s_action", "run_job_now", "type", "ViewScheduledTask", "task_id", taskId).succeeded();

        // the published copy, under the name the schedule gives
        String published = server.row("SELECT ds_id FROM as_view WHERE name = 'sched_mail_pub'").get("ds_id");
        for (String to : new String[] {"ann@scheduling.test", "bob@scheduling.test"}) {
            // The mail may still be queued or already sent, so both the queue and the log are
            // searched.
            Map<String, String> mail = server.row("SELECT subject, content FROM ds_email_queue WHERE `to` = ? "
                + "UNION ALL SELECT subject, content FROM ds_email_log WHERE `to` = ?", to, to);
            assertEquals("Weekly sales", mail.get("subject"));
            assertEquals("Sales: http://127.0.0.1:" + server.getPort() + "/view/" + published, mail.get("content"));
        }
    }

    @Test
    void eachRunOfATrackTrendJobAppendsADatedSnapshotOfTheView() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn("owner@trend.test", "Tom", "Trend");
        String view = browser.listView("trend_sales", "region,amount\nEast,10\nWest,32\n");

        String job = browser.post("/view/" + view, schedule("s_action", "add_track_trend", "tableName", "trend_sales_history"))
            .succeeded().getString("job_id");
        // add_track_trend answers a job id; the task that run_job_now takes is the
        // as_view_track_trend_task row of that job.
        String taskId = server.row("SELECT ds_id FROM as_view_track_trend_task WHERE job = ?", job).get("ds_id");
        // Two runs, so the trend table should hold two snapshots.
        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                // a second apart: the snapshot's as_date has seconds
                Thread.sleep(1100);
            }
            browser.post("/viewjob", "s_ajax", "yes", "s_action", "run_job_now", "type", "ViewTrackTrendScheduledTask", "task_id", taskId)
                .succeeded();
        }

        // the trend table, read through a list view over it
        String trendTable = server.row("SELECT t.ds_id FROM ds_table t JOIN as_view_track_trend_task k ON t.name = k.actual_table_name "
            + "WHERE k.ds_id = ?", taskId).get("ds_id");
        String trendView = browser.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", trendTable,
            "name", "trend_sales_history_list", "label", "Trend").succeeded().getString("viewId");
        JSONArray rows = browser.getData("/list/" + trendView).getJSONArray("tableData");
        Map<String, String> snapshots = new TreeMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Groups rows by as_date, joining their region=amount pairs with a space in row order;
            // each run should give one key.
            snapshots.merge(row.getString("as_date"), row.getString("region") + "=" + row.getString("amount"), (a, b) -> a + " " + b);
        }
        // Two distinct dates mean two snapshots, and each holds the view's whole contents, East=10
        // West=32.
        assertEquals(2, snapshots.size(), rows.toString());
        for (String snapshot : snapshots.values()) {
            assertEquals("East=10 West=32", snapshot, rows.toString());
        }
    }

    /** The ajax form of a daily schedule at midnight, Los Angeles time, with the given fields. */
    private static String[] schedule(String... fields) {
        // Every schedule shares these fields: daily, every 1 day, monday, time zone
        // America/Los_Angeles.
        String[] common = {"s_ajax", "yes", "repeat", "daily", "every", "1", "weekly_days", "monday", "time_zone", "America/Los_Angeles"};
        // The caller's name and value pairs follow the common ones, so the result stays a flat
        // list of pairs.
        String[] form = new String[common.length + fields.length];
        System.arraycopy(common, 0, form, 0, common.length);
        System.arraycopy(fields, 0, form, common.length, fields.length);
        return form;
    }
}
