/*
 * Follows a field draft after the check-in page stores it through the Field bridge: the upload job
 * it schedules, the launcher reopening FieldActivity, the PM home's draft label, and the report
 * the server stores. signIn sets a session cookie and fetches the session JSON, so each test binds
 * an account the server knows. draft writes meta, ticket, a photo and the pending report through
 * the bridge, job asserts that exactly one job is pending for that owner, and run drives
 * ReportUploadJob as JobScheduler would. run is also used by FieldCheckinTest.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A field draft reopens on launch and on the PM home, and its report uploads. */
@RunWith(RobolectricTestRunner.class)
public class FieldDraftTest {
    /** A checker's session in the office stand-in's accounts.json. */
    private static final String JDSID = "pm-8c1f2a7e";
    /**
     * session is the raw JSON handed to bind, owner the identity the job carries in its extras,
     * and report a text unique to this run.
     */
    private String session, owner, report;
    private JSONObject site;

    @Before public void signIn() throws Exception {
        // The app reads this account from CookieManager; the connection below is given the same
        // cookie by hand.
        CookieManager.getInstance().setCookie(Page.HOME, "jdsid=" + JDSID);
        // What the check-in page fetches and hands to Field.bind.
        HttpURLConnection connection = (HttpURLConnection) new URL(Page.HOME + "api/checkin/session").openConnection();
        connection.setRequestProperty("Cookie", "jdsid=" + JDSID);
        session = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject payload = new JSONObject(session);
        owner = FieldFiles.identity(payload.getJSONObject("user"));
        site = payload.getJSONArray("sites").getJSONObject(0);
        report = "{\"text\":\"水电开槽完成 " + System.nanoTime() + "\"}";
    }

    @Test public void aLaunchReopensTheDraftThePmHomeOffersItAndTheReportUploads() throws Exception {
        // The site's own code as ticket lets the server accept the upload.
        draft(site.getString("code"));
        JobInfo job = job();

        // A pending draft makes a launcher start open FieldActivity next.
        WorkbenchActivity activity = Page.launch(null).get();
        assertEquals(FieldActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        WebView web = Page.web(activity);
        assertEquals(Page.HOME, shadowOf(web).getLastLoadedUrl());
        List<String> log = new ArrayList<>();
        // The role-shortcuts and PM-state prompts are both accepted; the second answers "native",
        // and the home then shows the draft label.
        Page.prompt(web, "jd-role-shortcuts", "pm", log);
        JSONObject state = new JSONObject(session).put("tasks", new JSONArray()).put("stages", new JSONArray());
        Page.prompt(web, "jd-pm-state", state.toString(), log);
        assertEquals(Arrays.asList("ok:ok", "ok:native"), log);
        String label = "待提交日报 · " + site.getString("name");
        assertNotNull(Page.text(activity.getWindow().getDecorView(), label));

        File reports = new File(System.getProperty("office"), "reports");
        // Snapshot of the stored file names, so the new report can be picked out after the run.
        List<String> before = Arrays.asList(reports.list());
        // false means no reschedule was asked for: the upload went through.
        assertFalse(run(job));
        String stored = null;
        for (File file : reports.listFiles()) if (!before.contains(file.getName())) stored = Files.readString(file.toPath());
        assertNotNull("the office stored no report", stored);
        assertEquals(site.getString("id"), new JSONObject(stored).getString("site"));
        JSONObject body = new JSONObject(stored).getJSONObject("body");
        assertEquals(site.getString("code"), body.getString("ticket"));
        assertEquals(report, body.getString("report"));
        assertEquals(1, body.getJSONArray("photos").length());
        // A successful upload clears the draft, so the label is empty.
        assertEquals("", activity.pmDraftLabel(owner));
    }

    @Test public void aRefusedReportKeepsItsDraftAndAnEndedSessionHidesIt() throws Exception {
        // An unknown ticket is refused, yet the draft stays: the launcher still opens
        // FieldActivity and the label still shows.
        draft("NO-SUCH-SITE-CODE");
        assertFalse(run(job()));
        WorkbenchActivity activity = Page.launch(null).get();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("待提交日报 · " + site.getString("name"), activity.pmDraftLabel(owner));

        // A new login (another session cookie) leaves the draft unused: the launcher opens the dashboard only.
        CookieManager.getInstance().setCookie(Page.HOME, "jdsid=other");
        activity = Page.launch(null).get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", activity.pmDraftLabel(owner));
    }

    @Test public void aDraftIsNotPostedWhileAnotherAccountIsSignedIn() throws Exception {
        draft(site.getString("code"));
        // While a different account is signed in, the job asks to be rescheduled, posts nothing,
        // and the owner's pending report stays stored.
        CookieManager.getInstance().setCookie(Page.HOME, "jdsid=pm-5d90b3c4");
        File reports = new File(System.getProperty("office"), "reports");
        int before = reports.list().length;
        assertTrue(run(job()));
        assertEquals(before, reports.list().length);
        FieldFiles files = new FieldFiles(RuntimeEnvironment.getApplication());
        // Selects the owner's store before reading pending.
        files.forVerifiedAccount(owner);
        assertEquals(report, files.get("pending"));
    }

    /** Stores a draft with this ticket through the check-in page's Field bridge. */
    private void draft(String ticket) throws Exception {
        FieldActivity field = Robolectric.buildActivity(FieldActivity.class).setup().get();
        Object bridge = shadowOf(Page.web(field)).getJavascriptInterface("Field");
        assertEquals(true, call(bridge, "bind", session));
        JSONObject meta = new JSONObject().put("site", new JSONObject().put("id", site.get("id")).put("name", site.get("name")));
        assertEquals(true, call(bridge, "put", "meta", meta.toString()));
        assertEquals(true, call(bridge, "put", "ticket", ticket));
        assertEquals(true, call(bridge, "put", "photo0", "data:image/jpeg;base64,/9j/4AAQ"));
        // A pending report saved twice still waits as one job for this account.
        assertEquals(true, call(bridge, "put", "pending", "{}"));
        assertEquals(true, call(bridge, "put", "pending", report));
    }

    /**
     * Unlike FieldCheckinTest's helper, this finds only public methods and does not drain the
     * looper.
     */
    private static Object call(Object bridge, String name, String... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            return method.invoke(bridge, (Object[]) args);
        }
        throw new AssertionError("no Field." + name);
    }

    /**
     * Exactly one pending job, owned by the bound account, that may run on any network.
     */
    private JobInfo job() {
        List<JobInfo> jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(owner, job.getExtras().getString("owner"));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        return job;
    }

    /** Runs the scheduled job as JobScheduler would; true when it asked to be rescheduled. */
    static boolean run(JobInfo job) throws Exception {
        ReportUploadJob service = Robolectric.setupService(ReportUploadJob.class);
        // Only the job's id and extras are passed; every other argument is null or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // true means the work goes on off the main thread; the loop below waits up to about ten
        // seconds for jobFinished.
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).getIsJobFinished());
        // Reports the reschedule flag that the job passed to jobFinished.
        return shadowOf(service).getIsRescheduleNeeded();
    }
}
