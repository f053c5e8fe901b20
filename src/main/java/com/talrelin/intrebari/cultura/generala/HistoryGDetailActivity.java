/*
 * Shows one group's ranking next to the signed-in user's own avatar, name, rank title and stars.
 * onCreate sizes the header, table and list views through ScreenUtils, fills the user header from
 * Globals, and reads the group name from the intent. It then calls loadGroupRank, which fetches
 * the ranking on a worker thread and gives a RankAdapter the sorted players on the UI thread.
 * onResume re-initialises Globals whenever it reports that it needs it, and the action bar's up
 * button closes the screen.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.RankAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryGDetailActivity extends AppCompatActivity {
    private RelativeLayout headerLayout,userDetailsLayout, groupRankLayout;
    private RoundedImageView avatarMe;
    private LinearLayout starsLayoutMe,groupRankHeaderLayout;
    private ImageView star1Me, star2Me, star3Me, star4Me, star5Me;
    /**
     * The five star views in display order, so the rank code in onCreate can light star positions
     * by index.
     */
    private ImageView starImages[];
    private TextView rankMe, nameMe,rankHeaderUserName,rankHeaderScoreV,rankHeaderScoreE,rankHeaderScoreI,rankHeaderScorePM,rankHeaderScoreP;
    private ListView groupRankList;
    private ActionBar actionBar;
    private View counterView,avatarView;
    /**
     * Read from the "groupName" intent extra in onCreate before loadGroupRank runs; it is the only
     * key passed to getGroupRank, and it is null if the extra is missing.
     */
    private String groupName;
    private TableLayout pointsTable;
    private AdView adView;

    /**
     * When offline, this shows a dialog whose OK button calls loadGroupRank again, so each tap
     * re-checks connectivity and may show the dialog again. When online, the ranking is fetched
     * off the UI thread and the list is filled on it.
     */
    private void loadGroupRank() {

        if (!Globals.getInstance().isOnline()){
            AlertDialog.Builder builder=new AlertDialog.Builder(HistoryGDetailActivity.this);
            builder.setIcon(R.drawable.ic_error_outline_black_24dp);
            builder.setTitle(R.string.dialog_title_no_internet);
            builder.setMessage(R.string.dialog_content_no_internet);
            builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadGroupRank();
                }
            });
            builder.show();
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Attaches a Looper to this new worker thread; each call to loadGroupRank
                    // starts a fresh thread, so prepare runs once per thread.
                    Looper.prepare();
                    // The fetch happens here on the worker thread; the result is held final so the
                    // UI runnable below can read it.
                    final Globals.GroupRankData groupRankData=Globals.getInstance().getGroupRank(groupName);
                    // groupRankList may only be touched on the UI thread, so adapter creation and
                    // setAdapter are posted there.
                    HistoryGDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Globals.GroupData.GroupPlayer> gPlayers=new ArrayList<>();
                            for (Globals.GroupData.GroupPlayer groupPlayer:groupRankData.players){
                                gPlayers.add(groupPlayer);
                            }
                            // Sorts groupRankData.players in place, highest points first, with
                            // ties broken by higher secondaryPoints. Taking p1 from o2 reverses
                            // the natural order. For example, points 10 versus 8 gives
                            // 8.compareTo(10) < 0, so the 10-point player comes first. For equal
                            // points with secondaryPoints 3 versus 5, the result is 5.compareTo(3)
                            // > 0, so the player with 5 comes first. Both fields are Integer
                            // objects, so points must be non-null, and so must secondaryPoints
                            // whenever points tie.
                            Collections.sort(groupRankData.players, new Comparator<Globals.GroupData.GroupPlayer>() {
                                @Override
                                public int compare(Globals.GroupData.GroupPlayer o1, Globals.GroupData.GroupPlayer o2) {
                                    Integer p1,p2;
                                    if (o1.points.compareTo(o2.points)==0){
                                        p1=o2.secondaryPoints;
                                        p2=o1.secondaryPoints;
                                    }else{
                                        p1=o2.points;
                                        p2=o1.points;
                                    }
                                    return p1.compareTo(p2);
                                }
                            });
                            // The adapter gets the list sorted just above, so rows appear in
                            // ranking order.
                            RankAdapter rankAdapter=new RankAdapter(groupRankData.players,HistoryGDetailActivity.this.getApplicationContext());
                           groupRankList.setAdapter(rankAdapter);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Sets the four margins in pixels by casting the view's layout params to the class matching
     * its parent layout. Each of the four named classes extends MarginLayoutParams. Callers pass
     * values already converted by ScreenUtils, and call this from onCreate before the views are
     * first laid out.
     */
    private static void setViewMargins(View view, int left,int top,int right,int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).setMargins(left,top,right,bottom);
        }else if(lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).setMargins(left,top,right,bottom);
        }else if (lp instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams) lp).setMargins(left,top,right,bottom);
        }else if (lp instanceof GridLayout.LayoutParams){
            ((GridLayout.LayoutParams) lp).setMargins(left,top,right,bottom);
        }else{
            ((LinearLayout.LayoutParams) lp).setMargins(left,top,right,bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated here, before any findViewById call below.
        setContentView(R.layout.activity_history_g_detail);

        headerLayout=(RelativeLayout)findViewById(R.id.lyHeader);
        // Every size in onCreate passes a design value through ScreenUtils and uses the result
        // directly as a pixel count for margins, paddings, widths and heights.
        int dp10=ScreenUtils.toScaledPxInt(10,getApplicationContext());
        setViewMargins(headerLayout,dp10,0,0,0);


        avatarMe=(RoundedImageView) findViewById(R.id.imgAvatarMe);
       int dp70=ScreenUtils.toScaledPxInt(70,getApplicationContext());
        // Writes into the view's existing layout params rather than creating new ones; this takes
        // effect because no layout pass has run yet.
        avatarMe.getLayoutParams().width=dp70;
        avatarMe.getLayoutParams().height=dp70;
        int dp5=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        int dp5m=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        setViewMargins(avatarMe,0,0,dp5,dp5m);

        starsLayoutMe=(LinearLayout)findViewById(R.id.lyStarsMe);
        star1Me=(ImageView)findViewById(R.id.imgStar1Me);
        int dp15=ScreenUtils.toScaledPxInt(15,getApplicationContext());
        star1Me.getLayoutParams().width=dp15;
        star1Me.getLayoutParams().height=dp15;
        int dp2=ScreenUtils.toScaledPxInt(2,getApplicationContext());
        setViewMargins(star1Me,dp2,dp2,dp2,dp2);

        star2Me=(ImageView)findViewById(R.id.imgStar2Me);
        int dp15a=ScreenUtils.toScaledPxInt(15,getApplicationContext());
        star2Me.getLayoutParams().width=dp15a;
        star2Me.getLayoutParams().height=dp15a;
        int dp2a=ScreenUtils.toScaledPxInt(2,getApplicationContext());
        setViewMargins(star2Me,dp2a,dp2a,dp2a,dp2a);

        star3Me=(ImageView)findViewById(R.id.imgStar3Me);
        int dp15b=ScreenUtils.toScaledPxInt(15,getApplicationContext());
        star3Me.getLayoutParams().width=dp15b;
        star3Me.getLayoutParams().height=dp15b;
        int dp2b=ScreenUtils.toScaledPxInt(2,getApplicationContext());
        setViewMargins(star3Me,dp2b,dp2b,dp2b,dp2b);

        star4Me=(ImageView)findViewById(R.id.imgStar4Me);
        int dp15c=ScreenUtils.toScaledPxInt(15,getApplicationContext());
        star4Me.getLayoutParams().width=dp15c;
        star4Me.getLayoutParams().height=dp15c;
        int dp2c=ScreenUtils.toScaledPxInt(2,getApplicationContext());
        setViewMargins(star4Me,dp2c,dp2c,dp2c,dp2c);

        star5Me=(ImageView)findViewById(R.id.imgStar5Me);
        int dp15d=ScreenUtils.toScaledPxInt(15,getApplicationContext());
        star5Me.getLayoutParams().width=dp15d;
        star5Me.getLayoutParams().height=dp15d;
        int dp2d=ScreenUtils.toScaledPxInt(2,getApplicationContext());
        setViewMargins(star5Me,dp2d,dp2d,dp2d,dp2d);

        rankMe=(TextView)findViewById(R.id.txtRankMe);
        final float font15=ScreenUtils.toScaledPx(15,getApplicationContext());
        // TextView.setTextSize(float) reads its argument as sp, so the value from
        // ScreenUtils.toScaledPx is applied in sp units.
        rankMe.setTextSize(font15);

        nameMe=(TextView)findViewById(R.id.txtNameMe);
        final float font17=ScreenUtils.toScaledPx(17,getApplicationContext());
        nameMe.setTextSize(font17);

        groupRankLayout=(RelativeLayout)findViewById(R.id.lyGroupRank);
        int dp30=ScreenUtils.toScaledPxInt(30,getApplicationContext());
        setViewMargins(groupRankLayout,0,dp30,0,0);

        groupRankHeaderLayout=(LinearLayout)findViewById(R.id.lyGroupRankHeader);
        int dp5e=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        int dp5f=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        groupRankHeaderLayout.setPadding(0,dp5e,0,dp5f);

        // counterView and avatarView get fixed widths of 50 and 40 scaled units and a height of
        // one scaled unit.
        counterView=findViewById(R.id.vCounter);
        int dp50=ScreenUtils.toScaledPxInt(50,getApplicationContext());
        counterView.getLayoutParams().width=dp50;
        int dp1=ScreenUtils.toScaledPxInt(1,getApplicationContext());
        counterView.getLayoutParams().height=dp1;

        avatarView=findViewById(R.id.vAvatar);
        int dp40=ScreenUtils.toScaledPxInt(40,getApplicationContext());
        avatarView.getLayoutParams().width=dp40;
        int dp1a=ScreenUtils.toScaledPxInt(1,getApplicationContext());
        avatarView.getLayoutParams().height=dp1a;

        userDetailsLayout=(RelativeLayout)findViewById(R.id.lyUserDetails);
        int dp10a=ScreenUtils.toScaledPxInt(10,getApplicationContext());
        setViewMargins(userDetailsLayout,dp10a,0,0,0);

        rankHeaderUserName=(TextView)findViewById(R.id.txtRankHeaderUserName);
        final float font16=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderUserName.setTextSize(font16);

        pointsTable=(TableLayout)findViewById(R.id.tblPoints);
        // The points table gets a fixed width of 160 scaled units, plus left and right padding of
        // 5.
        int dp160=ScreenUtils.toScaledPxInt(160,getApplicationContext());
        pointsTable.getLayoutParams().width=dp160;
        int dp5g=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        int dp5h=ScreenUtils.toScaledPxInt(5,getApplicationContext());
        pointsTable.setPadding(dp5g,0,dp5h,0);

        rankHeaderScoreV=(TextView)findViewById(R.id.txtRankHeaderScoreV);
        final float font16a=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderScoreV.setTextSize(font16a);

        rankHeaderScoreE=(TextView)findViewById(R.id.txtRankHeaderScoreE);
        final float font16b=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderScoreE.setTextSize(font16b);

        rankHeaderScoreI=(TextView)findViewById(R.id.txtRankHeaderScoreI);
        final float font16c=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderScoreI.setTextSize(font16c);

        rankHeaderScorePM=(TextView)findViewById(R.id.txtRankHeaderScorePM);
        final float font16d=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderScorePM.setTextSize(font16d);

        rankHeaderScoreP=(TextView)findViewById(R.id.txtRankHeaderScoreP);
        final float font16e=ScreenUtils.toScaledPx(16,getApplicationContext());
        rankHeaderScoreP.setTextSize(font16e);

        groupRankList=(ListView)findViewById(R.id.lvGroupRank);


        adView=(AdView)findViewById(R.id.adView);

        // setDisplayHomeAsUpEnabled shows the up arrow, whose android.R.id.home tap is handled in
        // onOptionsItemSelected.
        actionBar=getSupportActionBar();
        actionBar.setTitle(R.string.titleHistoryO);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        groupName=getIntent().getStringExtra("groupName");

        nameMe.setText(Globals.getInstance().getUserSName());

        // fit() waits until avatarMe has been measured and then resizes the image to it.
        // centerCrop fills the rounded view, and img_avatar appears both while loading and when
        // the user picture URL fails.
        Picasso imageLoader = Picasso.with(getApplicationContext());
        RequestCreator imageRequest = imageLoader.load(Globals.getInstance().getUserPictureUrl());
        imageRequest.fit();
        imageRequest.centerCrop()
                .error(R.drawable.img_avatar)
                .placeholder(R.drawable.img_avatar)
                .into(avatarMe);


        int starCount;
        starImages=new ImageView[]{star1Me,star2Me,star3Me,star4Me,star5Me};

        Globals.getInstance();
        // rankCode is one grade letter followed by a decimal star count, e.g. "C3" gives grade 'C'
        // and three stars. An empty code fails at charAt, and a non-numeric suffix makes parseInt
        // throw NumberFormatException.
        String rankCode = Globals.getInstance().getCoinBalance().rankCode;
        char grade = rankCode.charAt(0);
        starCount = Integer.parseInt(rankCode.substring(1));

        // Each handled grade sets its own rank title and star image. Stars before starCount are
        // shown, and the rest get the empty image and become INVISIBLE, so they keep their space
        // in the row. For "C3", stars 0 to 2 show the C image and stars 3 and 4 are hidden. A
        // grade letter not listed here leaves the layout's default title and stars.
        switch (grade) {
            case 'N':/*n grade rank*/
                rankMe.setText(R.string.rank_0);
                for (int i = 0; i < starImages.length; i++) {
                    if (i < starCount) {
                        /*set star*/
                        starImages[i].setImageResource(R.drawable.img_star_n_50);
                        starImages[i].setVisibility(View.VISIBLE);
                    } else {
                        /*set empty star*/
                        starImages[i].setImageResource(R.drawable.img_star_no_50);
                        starImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                // Only grade N with zero stars gets this extra step: the first slot is made
                // visible again with the empty star image, instead of all five being hidden.
                if (starCount==0){
                    /*set empty star*/
                    starImages[0].setImageResource(R.drawable.img_star_no_50);
                    starImages[0].setVisibility(View.VISIBLE);
                }
                break;
            case 'C':/*c grade rank*/
                rankMe.setText(R.string.rank_1);
                for (int i = 0; i < starImages.length; i++) {
                    if (i < starCount) {
                        /*set star*/
                        starImages[i].setImageResource(R.drawable.img_star_c_50);
                        starImages[i].setVisibility(View.VISIBLE);
                    } else {
                        /*set empty star*/
                        starImages[i].setImageResource(R.drawable.img_star_no_50);
                        starImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 'A':/*a grade rank*/
                rankMe.setText(R.string.rank_2);
                for (int i = 0; i < starImages.length; i++) {
                    if (i < starCount) {
                        /*set star*/
                        starImages[i].setImageResource(R.drawable.img_star_a_50);
                        starImages[i].setVisibility(View.VISIBLE);
                    } else {
                        /*set empty star*/
                        starImages[i].setImageResource(R.drawable.img_star_no_50);
                        starImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 'E':/*e grade rank*/
                rankMe.setText(R.string.rank_3);
                for (int i = 0; i < starImages.length; i++) {
                    if (i < starCount) {
                        /*set star*/
                        starImages[i].setImageResource(R.drawable.img_star_e_50);
                        starImages[i].setVisibility(View.VISIBLE);
                    } else {
                        /*set empty star*/
                        starImages[i].setImageResource(R.drawable.img_star_no_50);
                        starImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 'G':/*g grade rank*/
                rankMe.setText(R.string.rank_4);
                for (int i = 0; i < starImages.length; i++) {
                    if (i < starCount) {
                        /*set star*/
                        starImages[i].setImageResource(R.drawable.img_star_g_50);
                        starImages[i].setVisibility(View.VISIBLE);
                    } else {
                        /*set empty star*/
                        starImages[i].setImageResource(R.drawable.img_star_no_50);
                        starImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        /*load group rank*/
        loadGroupRank();


        // When ads are disabled the ad view becomes GONE, so it takes no space; otherwise one ad
        // request is built and loaded.
        if (! Globals.getInstance().adsEnabled()){
            findViewById(R.id.adView).setVisibility(View.GONE);
        }else{
            AdView adView=(AdView)findViewById(R.id.adView);
            AdRequest adRequest=new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home id comes from the up arrow enabled in onCreate; finish() closes this screen.
        // Any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate. Globals is initialised
        // with the application context only when needsInit reports it is needed.
        if (Globals.getInstance().needsInit()){
            Globals.getInstance().init(getApplicationContext());
        }
    }
}
