package app.messaging;

import app.activation.ActivationPrefs;
import app.shared.Companion;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import g1.i0_2;

import java.text.SimpleDateFormat;

import a5.l_2;

import l4.k_2;

import m3.j_2;
import m3.m_2;
import m3.p_2;

import p.e_2;

public final class NotificationManager2 {
    public static volatile NotificationManager2 instance;

    public final Context context;
    public final String tag;

    public static final Companion companion = new Companion(1, 0);

    public NotificationManager2(Context context) {
        this.context = context;
        // TaskCompletionHandler logs every result under this tag.
        this.tag = "NotificationManager";
    }


    public static void requestPostNotificationPermission(Activity activity, i0_2 launcher, l_2 recheckFunction) {
        // Below API 33 posting notifications needs no runtime request, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (launcher != null) {
                launcher.h(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // Fallback to requestPermissions if launcher is null
                Activity activityContext = activity;
                e_2.d(
                        activityContext,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        100
                );
            }
        }
        // This is called with TRUE on every path, including below API 33 where no permission is
        // requested.
        recheckFunction.h(Boolean.TRUE);
    }

    public final void subscribeTopics() {
        // Common topics
        FirebaseMessaging messaging = FirebaseMessaging.c();
        k_2 generalSubscription = new k_2(1, "general_announcements");
        p_2 topicsTask = messaging.h;
        r1.a_2 mainExecutor = j_2.a;
        p_2 generalResult = new p_2();
        topicsTask.b.a(new m_2(mainExecutor, generalSubscription, generalResult));
        topicsTask.o();
        // Each action number must match its topic's branch in TaskCompletionHandler, or the wrong
        // topic name is logged.
        generalResult.b(new TaskCompletionHandler(this, 1));

        // Reading the field initializes ActivationPrefs
        SimpleDateFormat dateFormat = ActivationPrefs.DATE_FORMAT;

        // Activated users only
        if (ActivationPrefs.isActivated(context)) {
            FirebaseMessaging premiumMessaging = FirebaseMessaging.c();
            k_2 premiumSubscription = new k_2(1, "premium_content");
            p_2 premiumTopicsTask = premiumMessaging.h;
            p_2 premiumResult = new p_2();
            premiumTopicsTask.b.a(new m_2(mainExecutor, premiumSubscription, premiumResult));
            premiumTopicsTask.o();
            premiumResult.b(new TaskCompletionHandler(this, 2));
        }

        // License expires within 1 to 30 days
        long daysLeft = ActivationPrefs.getDaysRemaining(context);
        // For example, 30 days subscribes, while 31 days, 0 days or any negative count does not.
        if (daysLeft > 0 && daysLeft < 31) {
            FirebaseMessaging expiringMessaging = FirebaseMessaging.c();
            k_2 expiringSubscription = new k_2(1, "license_expiring");
            p_2 expiringTopicsTask = expiringMessaging.h;
            p_2 expiringResult = new p_2();
            expiringTopicsTask.b.a(new m_2(mainExecutor, expiringSubscription, expiringResult));
            expiringTopicsTask.o();
            expiringResult.b(new TaskCompletionHandler(this, 3));
        }
    }

    public final void unsubscribeTopics() {
        // Unsubscribe from premium topics
        FirebaseMessaging messaging = FirebaseMessaging.c();
        k_2 premiumUnsubscription = new k_2(0, "premium_content");
        p_2 topicsTask = messaging.h;
        r1.a_2 mainExecutor = j_2.a;
        p_2 premiumResult = new p_2();
        topicsTask.b.a(new m_2(mainExecutor, premiumUnsubscription, premiumResult));
        // Neither unsubscription gets a completion handler, so their failures are never logged.
        topicsTask.o();

        FirebaseMessaging expiringMessaging = FirebaseMessaging.c();
        k_2 expiringUnsubscription = new k_2(0, "license_expiring");
        p_2 expiringTopicsTask = expiringMessaging.h;
        p_2 expiringResult = new p_2();
        expiringTopicsTask.b.a(new m_2(mainExecutor, expiringUnsubscription, expiringResult));
        expiringTopicsTask.o();

        // Update subscriptions based on current status
        subscribeTopics(); // Resubscribe correct topics
    }

}
