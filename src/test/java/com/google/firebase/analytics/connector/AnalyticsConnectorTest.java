/*
 * Runs the analytics connector under Robolectric and counts the lines it writes under the
 * AppMeasurement tag, using that count to tell accepted calls from dropped ones. A fake Subscriber
 * keeps the handler the connector registers, so the test can later fire a data-collection change
 * itself.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    @SuppressWarnings("rawtypes")
    private EventHandler dataCollectionHandler;

    /**
     * The one-argument form delegates with a direct executor, so either form ends with the handler
     * in dataCollectionHandler; only the last one registered is kept.
     */
    private final Subscriber subscriber = new Subscriber() {
        @Override
        public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
            subscribe(type, Runnable::run, handler);
        }

        @Override
        public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
            dataCollectionHandler = handler;
        }
    };

    private static int logged() {
        return ShadowLog.getLogsForTag("AppMeasurement").size();
    }

    /**
     * Any value that is not a String is stored as an int, so callers must pass an Integer.
     */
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
        // Passing the fake subscriber is what gives the test a handle on the connector's
        // data-collection listener.
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(new FirebaseApp(true, true), RuntimeEnvironment.getApplication(), subscriber);

        connector.logEvent("fcm", "quiz_started", params("domain", 3));
        assertEquals(1, logged());
        // The exact text pins the format: origin and name joined by a colon, then the bundle.
        assertEquals("event fcm:quiz_started Bundle[{domain=3}]", ShadowLog.getLogsForTag("AppMeasurement").get(0).msg);

        connector.logEvent("web", "quiz_started", params("domain", 3));         // unknown origin
        connector.logEvent("app", "firebase_start", params("domain", 3));       // reserved prefix
        connector.logEvent("app", "quiz started", params("domain", 3));         // not letters/digits/underscore
        connector.logEvent("app", "q2345678901234567890123456789012345678901", null); // 41 characters
        connector.logEvent("app", "quiz_started", params("1domain", 3));        // bad parameter name
        connector.logEvent("app", "quiz_started", params("domain", "x".repeat(101))); // value too long
        connector.setUserProperty("app", "level_name_that_is_too_long", "x"); // user property over 24 characters
        // Still one line: none of the seven calls above wrote anything.
        assertEquals(1, logged());

        connector.setUserProperty("app", "level", "gold");
        // A valid user property is logged as well, bringing the count to two.
        assertEquals(2, logged());

        // a data-collection change switches the measurement off
        dataCollectionHandler.handle(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        connector.logEvent("app", "quiz_started", params("domain", 3));
        // An event of the kind that passed before now leaves no line.
        assertEquals(2, logged());
    }
}
