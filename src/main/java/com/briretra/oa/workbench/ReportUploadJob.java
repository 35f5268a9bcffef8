/*
 * Uploads an account's pending check-in report once a network is there. enqueue schedules one job
 * per account (the job id comes from the account id, so a newer schedule replaces the waiting one)
 * with the account id in its extras. The job reads that account's draft on a worker thread and
 * posts the ticket, the pending report and the photos to the office check-in API with the office
 * session cookie, only while that session is the one bound to the account. Accepted: the draft is
 * cleared. No network, another account's or no session, an I/O failure or a server error: the job
 * asks to be retried. Refused (4xx): the draft stays for the user and no retry follows.
 */
package com.briretra.oa.workbench;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportUploadJob extends JobService {
    private static final String API = WorkbenchActivity.HOME + "api/checkin/report";

    static void enqueue(Context context, String owner) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("owner", owner);
        JobInfo job = new JobInfo.Builder(owner.hashCode(), new ComponentName(context, ReportUploadJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String owner = params.getExtras().getString("owner", "");
        new Thread(() -> jobFinished(params, upload(owner)), "oa-report-upload").start();
        return true;
    }

    /** True when the upload should be tried again later. */
    private boolean upload(String owner) {
        HttpURLConnection connection = null;
        try {
            FieldFiles files = new FieldFiles(this);
            files.forVerifiedAccount(owner);
            if (!files.has("pending")) return false;
            FieldFiles session = new FieldFiles(this);
            session.offline();
            if (!owner.equals(session.ownerId())) return true;
            JSONArray photos = new JSONArray();
            for (int i = 0; i < 6; i++) if (files.has("photo" + i)) photos.put(files.get("photo" + i));
            byte[] body = new JSONObject().put("ticket", files.get("ticket"))
                    .put("report", files.get("pending")).put("photos", photos)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(API).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String cookies = CookieManager.getInstance().getCookie(WorkbenchActivity.HOME);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                files.clear();
                return false;
            }
            // A refused report (4xx) stays as a draft; anything else is worth another try.
            return status < 400 || status >= 500;
        } catch (IOException offline) {
            return true;
        } catch (Exception broken) {
            // A bad account id or an unreadable draft will not get better by retrying.
            return false;
        } finally { if (connection != null) connection.disconnect(); }
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
