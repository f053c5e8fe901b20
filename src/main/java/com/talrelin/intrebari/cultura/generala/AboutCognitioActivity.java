/*
 * Shows a paged set of slides with a dot indicator and a Next button. onCreate sizes the views
 * through ScreenUtils, sets up the action bar's up arrow, binds the dots to the ViewPager,
 * installs a TabPagerAdapter and registers the activity as both page listener and click listener.
 * A Next click advances the pager, and each page selection decides whether Next is still shown.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.adapters.TabPagerAdapter;
import com.talrelin.classes.ScreenUtils;

public class AboutCognitioActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ImageView backgroundImage;
    private RelativeLayout nextContainer;
    private RelativeLayout nextButton;
    private TextView nextLabel;
    private ActionBar actionBar;

    private PagerAdapter pagerAdapter;
    private TabLayout dotsTabs;

    private ViewPager pager;

    /**
     * Required by ViewPager.OnPageChangeListener; scroll progress is not used.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        // INVISIBLE hides the Next container on the last page but keeps its layout space.
        int nextVisibility = (position == this.pagerAdapter.getCount() - 1) ? View.INVISIBLE : View.VISIBLE;
        // This is the same view that onCreate stores in nextContainer.
        findViewById(R.id.lyNextContainer).setVisibility(nextVisibility);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from any other view are ignored.
        if (v.getId() == R.id.btnNextSlide)
        {
            ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
            int page = viewPager.getCurrentItem();
            // On the last page the click does nothing; with 4 slides, pages 0 to 2 advance and
            // page 3 stays.
            if (page < viewPager.getAdapter().getCount() - 1)
            {
                page++;
                viewPager.setCurrentItem(page);

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_cognitio);

        this.backgroundImage = ((ImageView)findViewById(R.id.imgStartBG));
        RelativeLayout.LayoutParams lyParamsBG = (RelativeLayout.LayoutParams)this.backgroundImage.getLayoutParams();
        // Zeroes any margins the layout gave the background image.
        lyParamsBG.setMargins(0, 0, 0, 0);

        this.pager = ((ViewPager)findViewById(R.id.pager));

        this.nextContainer = ((RelativeLayout)findViewById(R.id.lyNextContainer));
        // Example: on a 1080-wide screen without inset, 20 design units become round(2.75 * 20 /
        // 1152 * 1080) = 52 px of padding on each side.
        int left = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        int right = ScreenUtils.toScaledPxInt(20.0F, this.getApplicationContext());
        this.nextContainer.setPadding(left, 0, right, 0);

        int top = ScreenUtils.toScaledPxInt(10.0F, this.getApplicationContext());
        RelativeLayout.LayoutParams nextContainerLayoutParams = (RelativeLayout.LayoutParams)this.nextContainer.getLayoutParams();
        nextContainerLayoutParams.setMargins(0, top, 0, 0);

        this.nextButton = ((RelativeLayout)findViewById(R.id.btnNextSlide));
        this.nextLabel = ((TextView)findViewById(R.id.lblNextBtn));
        // Fixed label width, for example 206 px for 80 units on that same 1080-wide screen.
        int nextLabelWidth = ScreenUtils.toScaledPxInt(80.0F, this.getApplicationContext());
        this.nextLabel.getLayoutParams().width = nextLabelWidth;
        // toScaledPx divides by the density, and setTextSize(float) takes sp, so the size is given
        // in scaled units rather than raw pixels.
        float textSize = ScreenUtils.toScaledPx(30.0F, this.getApplicationContext());
        this.nextLabel.setTextSize(textSize);

        this.dotsTabs = ((TabLayout)findViewById(R.id.tabDots));

        this.actionBar = this.getSupportActionBar();
        this.actionBar.setTitle(R.string.titleAboutCognitio);
        this.actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(true);
        // With the up arrow shown, a tap on it arrives as android.R.id.home in
        // onOptionsItemSelected.
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.dotsTabs.setupWithViewPager(this.pager, false);

        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), TabPagerAdapter.TabType.COMPACT);
        this.pager.setAdapter(this.pagerAdapter);
        // Registered after the adapter is set, so onPageSelected always finds pagerAdapter
        // assigned.
        this.pager.addOnPageChangeListener(this);

        this.nextButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow just closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
