/*
 * Keeps a periodic job for itself registered. Each run of the job passes its parameters to a
 * handler built with the service, which cancels the app's jobs and schedules job 1 for this class
 * again: persisted, on any network, every 15000 ms. onStopJob removes a reschedule that has not
 * run yet and returns false, so the stopped run is not retried.
 */
package com.qihoo.safe.remotecontrol.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RestartService extends JobService {

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            JobScheduler tm = (JobScheduler) RestartService.this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll removes every job scheduled by this app, not only this service's job.
            tm.cancelAll();
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(RestartService.this.getPackageName(), RestartService.class.getName()));
            builder.setPeriodic(15000);
            builder.setPersisted(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            if (tm.schedule(builder.build()) > 0) { // success

            } else {

            }
            return true;
        }
    });

    @Override
    public boolean onStopJob(JobParameters params) {
        handler.removeMessages(1);
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        handler.sendMessage(Message.obtain(handler, 1, params));
        return true;
    }
}
