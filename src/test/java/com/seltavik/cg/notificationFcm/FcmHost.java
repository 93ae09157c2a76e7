/*
 * Drives the app's push code in Robolectric. push and newToken build a fresh FcmIntentService,
 * call it as Firebase would, then drain the jobs it enqueued. RecordingJobScheduler, enabled by a
 * test's @Config, copies each work item into the static queuedWork. runQueuedWork then hands each
 * intent to a new FcmUpdateDbIntentService, or to FcmRegistrationIntentService for any other
 * component.
 */
package com.seltavik.cg.notificationFcm;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Map;

/** Plays the host's part: Firebase hands FcmIntentService a push or a token, the system runs the queued jobs. */
public class FcmHost {

    private static final ArrayDeque<JobWorkItem> queuedWork = new ArrayDeque<>();

    /** Robolectric's JobScheduler drops enqueued work items; this one keeps them. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Stamps the job's service onto the work intent, because runQueuedWork picks the
            // handler by that component.
            work.getIntent().setComponent(job.getService());
            queuedWork.add(work);
            return super.enqueue(job, work);
        }
    }

    /**
     * The notification body may be null, which gives a message with no notification part.
     */
    public static void push(Map<String, String> data, String notificationBody) {
        Robolectric.buildService(FcmIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage("host", data, notificationBody));
        runQueuedWork();
    }

    public static void newToken(String token) {
        Robolectric.buildService(FcmIntentService.class).create().get().onNewToken(token);
        runQueuedWork();
    }

    private static void runQueuedWork() {
        while (!queuedWork.isEmpty()) {
            // Items run in the order they were enqueued, and work that a handler enqueues while
            // running joins the queue and runs in this same loop.
            Intent work = queuedWork.poll().getIntent();
            if (work.getComponent().getClassName().equals(FcmUpdateDbIntentService.class.getName())) {
                Robolectric.buildService(FcmUpdateDbIntentService.class).create().get().onHandleWork(work);
            } else {
                Robolectric.buildService(FcmRegistrationIntentService.class).create().get().onHandleWork(work);
            }
        }
    }
}
