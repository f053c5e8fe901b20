/*
 * Provides one process-wide connector that validates analytics events and user properties and
 * forwards them to AppMeasurement. getInstance builds it once under a class lock. For the default
 * app it also subscribes to data collection default changes, which are applied under that same
 * lock, and passes the current default in the setup bundle. logEvent and setUserProperty run the b
 * checks in order and return silently at the first failure.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.au;
import com.google.android.gms.measurement.internal.m;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector
{
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built connector once another
     * thread has assigned it.
     */
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement               appMeasurement;
    final Map<String, Object> a;


    private AnalyticsConnectorImpl(AppMeasurement appMeasurement)
    {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;

        a = new ConcurrentHashMap<>();
    }

    /**
     * Only the first call's arguments are used; later calls return the existing connector, but
     * every call still throws on a null argument or a null application context.
     */
    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber)
    {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());

        // Double-checked: the outer test skips the lock once built, and the inner one stops a
        // thread that waited on the lock from building a second connector.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle extras = new Bundle(1);

                    // follow data collection changes and pass the default setting on
                    if (firebaseApp.isDefaultApp()) {
                        // The listener runs on the thread that publishes the event
                        // (Runnable::run). It reaches the connector through instance rather than a
                        // captured reference.
                        subscriber.subscribe(DataCollectionDefaultChange.class,
                                Runnable::run,
                                (event) -> {
                                    boolean dataCollectionEnabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                                    // The creating call holds this lock, so an event from another
                                    // thread waits here until instance has been assigned.
                                    synchronized (AnalyticsConnectorImpl.class) {
                                         ((AnalyticsConnectorImpl) instance).appMeasurement
                                             .a.d()
                                             .a(dataCollectionEnabled);
                                    }
                                }
                        );

                        // Set only when firebaseApp.isDefaultApp() is true. Otherwise the bundle is sent
                        // empty.
                        extras.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    // Assigned last and still under the lock, so the listener's synchronized block
                    // cannot run on another thread before instance is set.
                    instance = new AnalyticsConnectorImpl(au.a(context, new m(0L, 0L, true, null, extras)).appMeasurement);
                }
            }
        }

        return instance;
    }

    @Override
    public final void logEvent(String origin, String name, Bundle params)
    {
        // Origin must be app, fcm or fiam.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        // The event name and every parameter key must start with a letter, use only letters,
        // digits and underscores, have at most 40 characters and not begin with firebase_, google_
        // or ga_.
        if (!com.google.firebase.analytics.connector.internal.b.a(name, params)) {
            return;
        }

        // Each parameter value must be a number, a boolean or a string of at most 100 characters;
        // a null bundle passes.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, params)) {
            return;
        }

        this.appMeasurement.logEventInternal(origin, name, params);
    }

    @Override
    public final void setUserProperty(String origin, String name, Object value)
    {
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        // Same name rules as event names, but with at most 24 characters; the value is not
        // checked.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
            return;
        }

        Preconditions.checkNotNull(origin);
        appMeasurement.a.d().a(origin, name, value);
    }
}
