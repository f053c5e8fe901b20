// Stands in for the analytics connector's validators (obfuscated `connector.internal.b`): which origins,
// event names, parameters and user-property names may pass.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class b {

    private static final List<String> ORIGINS = Arrays.asList("app", "fcm", "fiam");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    /** The origin is one of the known senders. */
    public static boolean a(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    /** The event name and every parameter name are valid names of at most 40 characters. */
    public static boolean a(String name, Bundle params) {
        if (!validName(name, 40)) {
            return false;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                if (!validName(key, 40)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The origin is known and every parameter value is a number, a boolean or a text of at most 100 characters. */
    public static boolean a(String origin, String name, Bundle params) {
        if (!a(origin)) {
            return false;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (!(value instanceof Number || value instanceof Boolean
                        || value instanceof String && ((String) value).length() <= 100)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The origin is known and the user-property name is valid (at most 24 characters). */
    public static boolean a(String origin, String name) {
        return a(origin) && validName(name, 24);
    }

    /** A letter, then letters, digits or underscores; no reserved prefix. */
    private static boolean validName(String name, int maxLength) {
        if (name == null || name.length() > maxLength || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
