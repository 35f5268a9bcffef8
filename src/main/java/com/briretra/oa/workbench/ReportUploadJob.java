package com.briretra.oa.workbench;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// SKELETON: to be written for real.
public final class ReportUploadJob extends JobService {
    static void enqueue(Context context, String owner) { }
    @Override public boolean onStartJob(JobParameters params) { return false; }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
