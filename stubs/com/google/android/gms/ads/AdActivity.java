// Stands in for Play ads' AdActivity, the full-screen activity that interstitial and rewarded ads are shown in: a plain
// box with the word "Ad"; a tap or back closes it, and the ad that opened it then reports its close.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {

    private static Runnable onClose;

    /** Opens the ad's screen; closed runs once it is closed. */
    public static void show(Context context, Runnable closed) {
        onClose = closed;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView box = new TextView(this);
        box.setText("Ad");
        box.setTextSize(48);
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.WHITE);
        box.setBackgroundColor(Color.DKGRAY);
        box.setOnClickListener(v -> finish());
        setContentView(box);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runnable closed = onClose;
        onClose = null;
        if (isFinishing() && closed != null) {
            closed.run();
        }
    }
}
