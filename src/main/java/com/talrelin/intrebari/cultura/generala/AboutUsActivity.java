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

/**
 * About screen. Every text size and margin is scaled from the screen size through ScreenUtils.
 */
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
     * Applies margins by casting to whichever of the listed layout param types the view has.
     */
    private static void setMargins10(View v, int l, int t, int r, int b) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).setMargins(l, t, r, b);
        else if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) params).setMargins(l, t, r, b);
        else if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).setMargins(l, t, r, b);
        else if (params instanceof GridLayout.LayoutParams)
            ((GridLayout.LayoutParams) params).setMargins(l, t, r, b);
        else
            ((LinearLayout.LayoutParams) params).setMargins(l, t, r, b);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.imgWWW:
                Intent intentWd = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.quizapp.example"));
                this.startActivity(intentWd);
                break;
            case R.id.imgEmail:
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The text/html type narrows the chooser to apps that accept that content.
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

        // Globals must be initialised before getAppVersion and getUniqueId are used at the end of
        // this method.
        if(Globals.getInstance().needsInit()) {
            Globals.getInstance().init(this.getApplicationContext());
        }

        this.backgroundImage = ((ImageView)findViewById(R.id.imgStartBG));

        this.authorsLabel = ((TextView)findViewById(R.id.lblAuthors));
        float d;
        // Headings use a design size of 25 and body text 20, and most views are indented by 20.
        d = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.authorsLabel.setTextSize(d);
        int left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        setMargins10(this.authorsLabel, left, 0, 0, 0);

        this.authorsContainer = ((RelativeLayout)findViewById(R.id.lyAuthors));
        this.author1Label = ((TextView)findViewById(R.id.lblAuthor1));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author1Label.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        int top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        setMargins10(this.author1Label, left, top, 0, 0);

        this.author2Label = ((TextView)findViewById(R.id.lblAuthor2));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author2Label.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        setMargins10(this.author2Label, left, top, 0, 0);

        this.author3Label = ((TextView)findViewById(R.id.lblAuthor3));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.author3Label.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        setMargins10(this.author3Label, left, top, 0, 0);

        this.websiteButton = ((ImageView)findViewById(R.id.imgWWW));
        // The two icon buttons are square, 50 design units on each side.
        int buttonDimensions = ScreenUtils.toScaledPxInt(50.0F, this.getApplicationContext());
        this.websiteButton.getLayoutParams().width = buttonDimensions;
        this.websiteButton.getLayoutParams().height = buttonDimensions;
        int right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        setMargins10(this.websiteButton, 0, 0, right, 0);

        this.emailButton = ((ImageView)findViewById(R.id.imgEmail));
        buttonDimensions = ScreenUtils.toScaledPxInt(50.0F, this.getApplicationContext());
        this.emailButton.getLayoutParams().width = buttonDimensions;
        this.emailButton.getLayoutParams().height = buttonDimensions;
        right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        setMargins10(this.emailButton, 0, 0, right, 0);

        this.aboutLabel = ((TextView)findViewById(R.id.lblAbout));
        d = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.aboutLabel.setTextSize(d);
        top = ScreenUtils.toScaledPxInt(30.0F, this.getApplicationContext());
        setMargins10(this.aboutLabel, 0, top, 0, 0);

        this.aboutAppLabel = ((TextView)findViewById(R.id.lblAboutApp));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.aboutAppLabel.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        setMargins10(this.aboutAppLabel, left, top, 0, 0);

        this.aboutIdLabel = ((TextView)findViewById(R.id.lblAboutID));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.aboutIdLabel.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        setMargins10(this.aboutIdLabel, left, top, 0, 0);

        this.termsTitleLabel = ((TextView)findViewById(R.id.lblTermsTitle));
        d = ScreenUtils.toScaledPx(25.0F, getApplicationContext());
        this.termsTitleLabel.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(30.0F, this.getApplicationContext());
        setMargins10(this.termsTitleLabel, left, top, 0, 0);

        this.termsLabel = ((TextView)findViewById(R.id.lblTerms));
        d = ScreenUtils.toScaledPx(20.0F, getApplicationContext());
        this.termsLabel.setTextSize(d);
        left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        top = ScreenUtils.toScaledPxInt(5.0F, this.getApplicationContext());
        int bottom = ScreenUtils.toScaledPxInt(10.0F, this.getApplicationContext());
        setMargins10(this.termsLabel, left, top, right, bottom);

        this.actionBar = this.getSupportActionBar();
        this.actionBar.setTitle(R.string.titleAboutUs);
        this.actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(true);
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.websiteButton.setOnClickListener(this);
        this.emailButton.setOnClickListener(this);
        int index;
        String[] authors = new String[] { getString(R.string.lblAuthor1), getString(R.string.lblAuthor2), getString(R.string.lblAuthor3) };

        final List<String> list = new ArrayList<>();
        Collections.addAll(list, authors);
        // Author names are shuffled on every create, so no author keeps a fixed position.
        Collections.shuffle(list);
        final TextView[] labels = { this.author1Label, this.author2Label, this.author3Label };
        for (index = 0; index < labels.length; ++index) {
            // Assumes exactly three names and three labels; the loop is bounded by labels.length.
            labels[index].setText((CharSequence)list.get(index));
        }

        String textLocal = this.getString(R.string.lblAboutApp);
        // "{0}" is replaced as literal text, not through a format call.
        textLocal = textLocal.replace("{0}", Globals.getInstance().getAppVersion());
        this.aboutAppLabel.setText(textLocal);
        textLocal = this.getString(R.string.lblAboutID);
        textLocal = textLocal.replace("{0}", Globals.getInstance().getUniqueId());
        this.aboutIdLabel.setText(textLocal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Repeats the onCreate initialisation check on every resume.
        if (Globals.getInstance().needsInit()) {
            Globals.getInstance().init(getApplicationContext());
        }
    }
}
