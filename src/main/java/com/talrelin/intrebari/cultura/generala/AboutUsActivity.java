/*
 * Shows the about screen with author names, website and email buttons, app version, device
 * identifier and terms. onCreate first makes sure Globals is initialized, then sizes every label
 * and button through ScreenUtils and applyMargins, wires the action bar and click handlers, and
 * finally fills in texts that come from Globals along with a random author order. onClick hands
 * the two buttons' actions to other apps through intents, and onResume repeats the Globals
 * initialization check.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backgroundImage;
    private TextView authorsLabel;
    private RelativeLayout authorsContainer;
    private TextView author1Label;
    private TextView author2Label;
    private TextView author3Label;
    private ImageView websiteButton;
    private ImageView emailButton;
    private TextView aboutLabel;
    private TextView aboutAppLabel;
    private TextView aboutIdLabel;
    private TextView termsTitleLabel;
    private TextView termsLabel;

    private ActionBar actionBar;
    /**
     * Margins can only be set through a margin-aware LayoutParams subclass, so the method checks
     * the view's params against four layout types and casts to the first match; the values are
     * pixels, as produced by ScreenUtils.toScaledPxInt.
     */
    private static void applyMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        else if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        else if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        else if (params instanceof GridLayout.LayoutParams)
            ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        else
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
    }
    @Override
    public void onClick(View v) {
        // Only the two image buttons register this listener; any other id falls to default and
        // does nothing.
        int id = v.getId();

        switch (id) {
            case R.id.imgWWW:
                // ACTION_VIEW with a web URI lets the system choose an app that handles that URI.
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.quizapp.example"));
                this.startActivity(websiteIntent);
                break;
            case R.id.imgEmail:
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The MIME type lets the system offer apps that accept sent content; the recipient
                // goes in a one-element array because EXTRA_EMAIL expects a String[].
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@quizapp.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "COGNITIO");
                this.startActivity(emailIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Globals must be ready before getAppVersion and getUniqueId are read at the end of this
        // method.
        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(this.getApplicationContext());
        }

        this.backgroundImage = ((ImageView)findViewById(R.id.imgStartBG));

        this.authorsLabel = ((TextView)findViewById(R.id.lblAuthors));
        float textSize;
        // Headings use 25 design units and body labels 20; toScaledPx divides by density because
        // setTextSize(float) is in sp.
        textSize = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.authorsLabel.setTextSize(textSize);
        // On a 1080-wide screen without side inset, 20 units become 52 px.
        int left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        applyMargins(this.authorsLabel, left, 0, 0, 0);

        this.authorsContainer = ((RelativeLayout)findViewById(R.id.lyAuthors));
        this.author1Label = ((TextView)findViewById(R.id.lblAuthor1));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author1Label.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        // 5 units give round(2.75 * 5 / 1152 * 1080) = round(12.89) = 13 px on that screen.
        int top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        applyMargins(this.author1Label, left, top, 0, 0);

        this.author2Label = ((TextView)findViewById(R.id.lblAuthor2));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author2Label.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        applyMargins(this.author2Label, left, top, 0, 0);

        this.author3Label = ((TextView)findViewById(R.id.lblAuthor3));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author3Label.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        applyMargins(this.author3Label, left, top, 0, 0);

        this.websiteButton = ((ImageView)findViewById(R.id.imgWWW));
        // Both image buttons are square; 50 units give round(128.9) = 129 px on a 1080-wide
        // screen.
        int buttonDimensions = ScreenUtils.toScaledPxInt(50.0F, this.getApplicationContext());
        this.websiteButton.getLayoutParams().width = buttonDimensions;
        this.websiteButton.getLayoutParams().height = buttonDimensions;
        int right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        applyMargins(this.websiteButton, 0, 0, right, 0);

        this.emailButton = ((ImageView)findViewById(R.id.imgEmail));
        buttonDimensions = ScreenUtils.toScaledPxInt(50.0F, this.getApplicationContext());
        this.emailButton.getLayoutParams().width = buttonDimensions;
        this.emailButton.getLayoutParams().height = buttonDimensions;
        right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        applyMargins(this.emailButton, 0, 0, right, 0);

        this.aboutLabel = ((TextView)findViewById(R.id.lblAbout));
        textSize = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.aboutLabel.setTextSize(textSize);
        // The About heading gets 30 units of top margin, 77 px on a 1080-wide screen, and no left
        // margin, unlike the other labels.
        top = ScreenUtils.toScaledPxInt(30.0F, this.getApplicationContext());
        applyMargins(this.aboutLabel, 0, top, 0, 0);

        this.aboutAppLabel = ((TextView)findViewById(R.id.lblAboutApp));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.aboutAppLabel.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        applyMargins(this.aboutAppLabel, left, top, 0, 0);

        this.aboutIdLabel = ((TextView)findViewById(R.id.lblAboutID));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.aboutIdLabel.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        applyMargins(this.aboutIdLabel, left, top, 0, 0);

        this.termsTitleLabel = ((TextView)findViewById(R.id.lblTermsTitle));
        textSize = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.termsTitleLabel.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(30.0F, this.getApplicationContext());
        applyMargins(this.termsTitleLabel, left, top, 0, 0);

        this.termsLabel = ((TextView)findViewById(R.id.lblTerms));
        textSize = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.termsLabel.setTextSize(textSize);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        // The terms label is the only one given right and bottom margins, 52 px and 26 px on a
        // 1080-wide screen.
        int bottom = ScreenUtils.toScaledPxInt(10.0F, this.getApplicationContext());
        applyMargins(this.termsLabel, left, top, right, bottom);

        this.actionBar = this.getSupportActionBar();
        this.actionBar.setTitle(R.string.titleAboutUs);
        this.actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(true);
        // Taps on the up arrow are handled in onOptionsItemSelected, which closes the screen.
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.websiteButton.setOnClickListener(this);
        this.emailButton.setOnClickListener(this);
        int index;
        // The three author strings come from resources and are shuffled, so each onCreate may show
        // them in a different order, for example the third author in the first label.
        String[] authors = new String[] { getString(R.string.lblAuthor1), getString(R.string.lblAuthor2), getString(R.string.lblAuthor3) };

        final List<String> list = new ArrayList<>();
        Collections.addAll(list, authors);
        Collections.shuffle(list);
        final TextView[] labels = { this.author1Label, this.author2Label, this.author3Label };
        // labels and list both have three entries, so each label receives exactly one name.
        for (index = 0; index < labels.length; ++index) {
            labels[index].setText(list.get(index));
        }

        String text = this.getString(R.string.lblAboutApp);
        // The resource texts contain a "{0}" placeholder that is replaced with the value from
        // Globals; if the placeholder is absent, the text is shown unchanged.
        text = text.replace("{0}", Globals.getInstance().getAppVersion());
        this.aboutAppLabel.setText(text);
        text = this.getString(R.string.lblAboutID);
        text = text.replace("{0}", Globals.getInstance().getUniqueId());
        this.aboutIdLabel.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Closing returns to whichever screen started this one.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs each time the activity returns to the foreground, so Globals is initialized again
        // whenever needsInit reports it is needed.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }
    }
}
