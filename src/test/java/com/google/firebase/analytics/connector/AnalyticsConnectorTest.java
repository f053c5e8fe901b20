package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.a.d;
import com.google.firebase.a_2;
import com.google.firebase.b_2;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    @SuppressWarnings("rawtypes")
    private com.google.firebase.a.b dataCollectionHandler;

    private final d subscriber = new d() {
        @Override
        public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
            a(type, Runnable::run, handler);
        }

        @Override
        public <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
            dataCollectionHandler = handler;
        }
    };

    private static int logged() {
        return ShadowLog.getLogsForTag("AppMeasurement").size();
    }

    private static Bundle params(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else {
            bundle.putInt(key, (Integer) value);
        }
        return bundle;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void handsValidEventsOnAndDropsRefusedOnes() {
        a connector = b.a(new b_2(true, true), RuntimeEnvironment.getApplication(), subscriber);

        connector.a("fcm", "quiz_started", params("domain", 3));
        assertEquals(1, logged());
        assertEquals("event fcm:quiz_started Bundle[{domain=3}]", ShadowLog.getLogsForTag("AppMeasurement").get(0).msg);

        connector.a("web", "quiz_started", params("domain", 3));         // unknown origin
        connector.a("app", "firebase_start", params("domain", 3));       // reserved prefix
        connector.a("app", "quiz started", params("domain", 3));         // not letters/digits/underscore
        connector.a("app", "q2345678901234567890123456789012345678901", (Bundle) null); // 41 characters
        connector.a("app", "quiz_started", params("1domain", 3));        // bad parameter name
        connector.a("app", "quiz_started", params("domain", "x".repeat(101))); // value too long
        connector.a("app", "level_name_that_is_too_long", (Object) "x"); // user property over 24 characters
        assertEquals(1, logged());

        connector.a("app", "level", (Object) "gold");
        assertEquals(2, logged());

        // a data-collection change switches the measurement off
        dataCollectionHandler.a(new com.google.firebase.a.a<>(a_2.class, new a_2(false)));
        connector.a("app", "quiz_started", params("domain", 3));
        assertEquals(2, logged());
    }
}
