// Part of the Facebook stand-in (no SDK counterpart): the stand-in account's profile. Each value comes from the system
// property "fb.<key>", else from the data file named by "fb.account.file" (default stubs/facebook-account.properties).
package com.facebook;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StubAccount {

    private static Properties file;

    public static synchronized String get(String key) {
        if (file == null) {
            file = new Properties();
            try (InputStream in = new FileInputStream(
                    System.getProperty("fb.account.file", "stubs/facebook-account.properties"))) {
                file.load(in);
            } catch (IOException e) {
                Log.w("StubAccount", "no account file", e);
            }
        }
        return System.getProperty("fb." + key, file.getProperty(key, ""));
    }
}
