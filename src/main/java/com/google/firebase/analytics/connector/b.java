package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.au;
import com.google.android.gms.measurement.internal.m;
import com.google.firebase.a.d;
import com.google.firebase.a_2;
import com.google.firebase.b_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a
{
    /**
     * Process-wide instance. It is volatile so threads that skip the lock still see a fully built
     * object.
     */
    private static volatile a b_3;
    private final AppMeasurement               c;
    final Map<String, Object> a;


    private b(AppMeasurement appMeasurement)
    {
        o.a(appMeasurement);
        this.c = appMeasurement;

        a = new ConcurrentHashMap<>();
    }

    /**
     * Returns the single shared connector. Once it exists, later calls return it, and their app,
     * context and subscriber play no further part in building it.
     */
    public static a a(b_2 firebaseApp, Context context, d subscriber)
    {
        o.a(firebaseApp);
        o.a(context);
        o.a(subscriber);
        o.a(context.getApplicationContext());

        if (b_3 == null) {
            synchronized (b.class) {
                // Checked again under the lock, so two racing first calls build only one instance.
                if (b_3 == null) {
                    Bundle extras = new Bundle(1);

                    // follow data collection changes and pass the default setting on
                    if (firebaseApp.e()) {
                        // The listener runs on the thread that publishes the event
                        // (Runnable::run). It reaches the connector through b_3 rather than a
                        // captured reference.
                        subscriber.a(a_2.class,
                                Runnable::run,
                                (event) -> {
                                    boolean dataCollectionEnabled = ((a_2) event.b).a;
                                    // The creating call holds this lock, so an event from another
                                    // thread waits here until b_3 has been assigned.
                                    synchronized (b.class) {
                                         ((b) b_3).c
                                             .a.d()
                                             .a(dataCollectionEnabled);
                                    }
                                }
                        );

                        // Set only when firebaseApp.e() is true. Otherwise the bundle is sent
                        // empty.
                        extras.putBoolean("dataCollectionDefaultEnabled", firebaseApp.d());
                    }

                    b_3 = new b(au.a(context, new m(0L, 0L, true, null, extras)).h_2);
                }
            }
        }

        return b_3;
    }

    @Override
    public final void a(String origin, String name, Bundle params)
    {
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(name, params)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, params)) {
            return;
        }

        this.c.logEventInternal(origin, name, params);
    }

    @Override
    public final void a(String origin, String name, Object value)
    {
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
            return;
        }

        AppMeasurement appMeasurement = this.c;
        o.a(origin);
        appMeasurement.a.d().a(origin, name, value);
    }
}
