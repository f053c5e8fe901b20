/*
 * Runs one quiz session for whichever of five modes the gameType extra selects ("S", "F", "O", "G"
 * or "C"). onCreate scales and binds the views, then either adds a QuestionFragment at once or,
 * for "O", opens a CommClient connection. In that mode the fragment is added only after an
 * opponent is matched and a three-second countdown ends. The fragment reports play through
 * QuestionGameListener callbacks, which swap the question container against the correct, wrong and
 * special panels, and CommListener callbacks copy opponent messages into the fragment's fields.
 * The flags adShown, pausedForAd, returningFromBuy, stopped and resumeNeeded tell onStop and
 * onResume whether to save, restore or restart the question timer.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.ScoreAdapter;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.QuestionJsonParser;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.comm.CommClient;
import com.talrelin.comm.CommListener;
import com.talrelin.view.CustomSeparator;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends AppCompatActivity implements View.OnClickListener, CommListener, QuestionFragment.QuestionGameListener {


    /**
     * Filled from the matched opponent in onInit and passed to ResultActivity as the oppPlayerID
     * and oppName extras by onPaused; they stay null in modes that never receive an init message.
     */
    private String opponentPlayerId;
    private String opponentName;

    /**
     * Static defaults for the socket address. The server-config thread in onCreate overwrites
     * both, and because they are static the fetched values carry over to later instances of this
     * activity in the same process.
     */
    static String serverHost = "quiz-server.example";
    static int serverPort = 9000;

    private RelativeLayout headerLayout;
    private ImageView domainImage;
    private TextView domainName;
    private ImageView soundImage;

    private LinearLayout labelsLayout;

    private RelativeLayout spXpLayout;
    private RelativeLayout leftSpXpLayout;
    private TextView leftSpXpText;
    private com.talrelin.view.CustomSeparator spXpSeparator;
    private RelativeLayout rightSpXpLayout;
    private TextView rightSpXpText;

    private RelativeLayout spPbLayout;
    private RelativeLayout leftSpPbLayout;
    private TextView leftSpPbText;
    private CustomSeparator spPbSeparator;
    private RelativeLayout rightSpPbLayout;
    private TextView rightSpPbText;

    private RelativeLayout spFbLayout;
    private RelativeLayout leftSpFbLayout;
    private ImageView leftSpFbImage;
    private CustomSeparator spFbSeparator;
    private RelativeLayout rightSpFbLayout;
    private TextView rightSpFbText;

    private ImageView coinsImage;
    private TextView coinsText;

    private LinearLayout progressLayout;
    private View progressBar;
    private View progressBarBg;

    private LinearLayout progressLayoutG;
    private View progressBarG;
    private View progressBarBgG;

    private RelativeLayout headerLayoutG;
    private ImageView domainImageG;
    private TextView domainNameG;
    private TextView groupNameG;
    private ImageView soundImageG;
    private LinearLayout coinsLayoutG;
    private ImageView coinsImageG;
    private TextView coinsTextG;

    private LinearLayout progressLayoutC;
    private View progressBarC;
    private View progressBarBgC;

    private RelativeLayout headerLayoutC;
    private ImageView domainImageC;
    private TextView domainNameC;
    private ImageView soundImageO;

    private RelativeLayout spCupsMeLayout;
    private RelativeLayout leftCupsMeLayout;
    private TextView leftCupsMeText;
    private CustomSeparator cupsMeSeparator;
    private RelativeLayout rightCupsMeLayout;
    private TextView rightCupsMeText;

    private RelativeLayout spCupsOppLayout;
    private RelativeLayout leftCupsOppLayout;
    private TextView leftCupsOppText;
    private CustomSeparator cupsOppSeparator;
    private RelativeLayout rightCupsOppLayout;
    private TextView rightCupsOppText;

    private ImageView coinsImageC;
    private TextView coinsTextC;

    private RelativeLayout wrongTopLayout;
    private RelativeLayout wrongTextLayout;
    private TextView wrongAnswerText1;
    private TextView wrongAnswerText2;
    private View wrongLeftDivider;

    private LinearLayout wrongButtonsLayout;
    /**
     * Disabled on each tap, so a second tap has no effect until the OK button of the interstitial
     * load-failure dialog turns it back on; onRoundEnd also disables it on the last question.
     */
    Button videoAdsButton;

    private RelativeLayout continueQuizLayout;
    private TextView continueQuizText;

    private RelativeLayout freeBadgeLeftLayout;
    private CustomSeparator freeBadgeSeparator;
    private RelativeLayout freeBadgeRightLayout;

    private RelativeLayout contentLayout;
    private TextView skipText;

    private RelativeLayout continueQuizPayLayout;
    private TextView continueQuizPayText;
    private TextView coinsPayText;
    private ImageView coinsPayImage;

    private Button finishQuizButton;
    private View wrongRightDivider;

    private RelativeLayout wrongBottomLayout;
    private TextView wrongAnswerText3;

    private ImageView closeWrongImage;
    private TextView wrongText1G;
    private TextView wrongText2G;
    private FrameLayout nextWrongLayoutG;
    private Button nextWrongButtonG;

    private RelativeLayout correctTextLayout;
    private TextView correctText1;
    private TextView correctText2;

    private LinearLayout correctButtonsLayout;
    private FrameLayout nextLayout;
    private Button nextQuestionButton;

    private RelativeLayout correctBottomLayout;
    private TextView correctText3;

    private ImageView closeImageG;
    private TextView correctText1G;
    private TextView correctText2G;
    private FrameLayout nextLayoutG;
    private Button nextQuestionButtonG;

    private RelativeLayout specialTextLayout;
    private TextView specialText1;
    private TextView specialText2;

    private LinearLayout specialButtonsLayout;
    private RelativeLayout domainsGridLayout;
    private TextView specialTextX;
    private GridView domainsGrid;

    private RelativeLayout specialBottomLayout;
    private TextView specialText3;

    /**
     * Hosts the QuestionFragment. Its visibility is the switch between the question and the result
     * panels, and onStop checks it to decide whether there is a running question whose remaining
     * seconds are worth saving.
     */
    FrameLayout questionContainer;
    private FrameLayout correctPanel;
    private FrameLayout wrongPanel;
    private FrameLayout specialPanel;

    private RelativeLayout finishLayout;
    private TextView gameOverText;
    private TextView finalScoreText;

    /**
     * Waiting screen for an opponent in "O" mode, shown from onCreate until prepareOpponentGame
     * gets an "ok" status and swaps in waitBegin3sLayout.
     */
    RelativeLayout waitOpponentLayout;
    private ProgressBar waitProgressBar;
    private TextView searchOpponentText;
    private Button cancelOppButton;

    // second layer for waiting
    RelativeLayout waitBegin3sLayout;
    /**
     * Shows the seconds left, written by waitTime3s; waitBegin3sTopText above it shows the found
     * opponent's name.
     */
    TextView waitBegin3sText;
    /**
     * Assigned in onCreate before any mode branch calls logSelectContent, which reads it.
     */
    private FirebaseAnalytics firebaseAnalytics;
    TextView waitBegin3sTopText;
    private Button cancelOppButton2;

    /**
     * Banner view. Panel changes pair it with setEnabled: true while a result, special or waiting
     * panel covers the question, false while a question shows. When ads are disabled it is hidden,
     * but these calls still run.
     */
    AdView adView;

    /**
     * Created empty by onInit for each matched opponent; onPaused turns it into the oppScore extra
     * by appending each entry's toString followed by "/", so entries a and b give "a/b/".
     */
    public List<Globals.ScoreEntry> scores;

    /**
     * gameType and domainId come from intent extras and are forwarded unchanged to ResultActivity;
     * domainId defaults to 0 when the extra is missing.
     */
    String gameType;
    long domainId;
    /**
     * Set from the quizGUID extra in "G" and "C" modes and replaced by onCategoryPicked;
     * redeemContinue, submitGroupScore and ResultActivity receive it.
     */
    private String quizGuid;

    /**
     * Number of the current question as reported by onQuestionLoaded. In "S" mode a value whose
     * successor is a multiple of five routes to the special domain picker, for example 4 (4 + 1 =
     * 5) or 9 (10). In "G" mode the value 20 marks the final question.
     */
    private int questionNumber;
    /**
     * Coins from the latest onCoinsUsed or onRoundEnd. The resume paths that run after a continue
     * or an ad pass this same number to showSpecialQuestion.
     */
    private int roundCoins;

    /**
     * Price of the next paid continue. Each paid continue doubles it up to 100, giving 10, 20, 40,
     * 80, 100, 100 across successive continues; it lives only as long as this activity instance.
     */
    private int continueCoinCost = 10;

    /**
     * Armed by the first back press and disarmed 2000 ms later, so only a second press inside that
     * window leaves the game.
     */
    private boolean backPressedOnce = false;
    /**
     * Seconds of opponent search left in "O" mode. onCreate resets it to 20 before connecting, and
     * the ticker in onConnected decrements it once per second.
     */
    private int waitSeconds = 20;

    /**
     * Becomes true when waitTime3s adds the match fragment, which ends the opponent-wait ticker;
     * disconnect clears it again together with matchId.
     */
    boolean gameStarted = false;
    /**
     * Room id from onInit. It is embedded in every message sent over the connection and in the end
     * message, and it is empty before a match starts and after disconnect.
     */
    String matchId = "";

    /**
     * Non-null only between its creation in the delayed connect task and a close. Every closing
     * path sets it back to null, and the send paths test for null, so a message sent after a close
     * is dropped.
     */
    CommClient connection;
    /**
     * At most one of these flags is set from gameType in onCreate. An unknown or missing gameType
     * leaves all five false, and then no header is prepared and no fragment is added.
     */
    private boolean isDuelGame;
    private boolean isOpenGame;
    private boolean isGroupGame;
    private boolean isChallengeGame;
    private boolean isFriendGame;

    /**
     * Fallback full-screen ad. btnVideoAds requests it only when the rewarded ad is not loaded,
     * and its listener shows it as soon as it loads.
     */
    private InterstitialAd interstitialAd;

    private RewardedVideoAd rewardedAd;

    /**
     * Set when the banner ad is opened or sends the user out of the app. onStop then only saves
     * the timer, and onResume clears the flag and restarts the timer from the saved seconds.
     */
    private boolean pausedForAd = false;
    /**
     * Set by the interstitial and rewarded onAdOpened callbacks and cleared by onResume, which
     * then resumes the quiz. While it is true, the ad-closed callbacks skip their own resume step
     * and leave the resume to onResume.
     */
    private boolean adShown = false;
    /**
     * Set just before BuyActivity is started from the pay-to-continue button. onStop returns early
     * while it is set, and onResume clears it, refreshes the pay button and returns.
     */
    private boolean returningFromBuy = false;

    /**
     * Set by onRewarded and read and cleared in onRewardedVideoAdClosed. Only a close that follows
     * a reward reloads the rewarded ad and can resume the quiz from that callback.
     */
    private boolean rewardEarned = false;

    /**
     * Set by a full onStop and by the "gems" abort. Once it is true, the opponent-wait ticker in
     * onConnected returns without rescheduling itself.
     */
    boolean stopped = false;
    /**
     * Remaining question seconds captured in onStop. hasSavedState marks them as valid for the
     * pausedForAd branch of onResume, which hands them to restartTimer and clears the mark.
     */
    private int savedSeconds = 0;
    private boolean hasSavedState = false;
    /**
     * Set at the end of a full onStop. onResume uses it only when neither ad flag is set, and then
     * restarts the fragment's timer with 0.
     */
    private boolean resumeNeeded = false;

    /**
     * Edge trigger for the time-alert sound. onProgress clears it when the sound plays and sets it
     * again once the value leaves the alert range, so the sound plays once per entry into that
     * range.
     */
    boolean alertArmed = true;

    /**
     * True once the fragment reports the final question, or after onQuizEnded or onLoadFailed. The
     * next-question handler then ends the quiz instead of loading another question.
     */
    private boolean lastQuestion = false;

    /**
     * Sets margins, in pixels, through the LayoutParams class of the view's parent, so callers
     * pass values already converted by ScreenUtils.toScaledPxInt. The params object is changed in
     * place without setLayoutParams. Every caller runs during onCreate, before the first layout
     * pass, which then picks the values up.
     */
    private static void setMargins (View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) layoutParams;
            p.setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layoutParams;
            p.setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) layoutParams;
            p.setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof GridLayout.LayoutParams) {
            GridLayout.LayoutParams p = (GridLayout.LayoutParams) layoutParams;
            p.setMargins(left, top, right, bottom);
        } else {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) layoutParams;
            p.setMargins(left, top, right, bottom);
        }

    }

    /**
     * Binds and sizes the standard header used by the "S", "C" and "F" modes: domain image and
     * name, sound toggle, the XP, PB and FB label pairs, coins and the progress strip. Layout
     * sizes go through toScaledPxInt and text sizes through toScaledPx. These fields stay null in
     * modes that skip this method, so onProgress, onScoreChanged, onSecondsUpdated and the stats
     * thread write to them only in the modes that call it.
     */
    private void bindHeaderViews() {

        // header layout
        headerLayout = (RelativeLayout) findViewById(R.id.rly_main_header);
        int paddingLeftHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
        int paddingRightHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
        int paddingTopHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
        int paddingBottomHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
        // Header padding is 8 units left and right and 4 units top and bottom, each scaled for the
        // screen.
        headerLayout.setPadding(paddingLeftHeaderLayout, paddingTopHeaderLayout, paddingRightHeaderLayout, paddingBottomHeaderLayout);

        // domain image
        domainImage = (ImageView) findViewById(R.id.imgDomain);

        int domainImageSize = ScreenUtils.toScaledPxInt(60, getApplicationContext());
        // Width and height are written into the existing layout params, making the domain image a
        // square 60 units on a side.
        domainImage.getLayoutParams().width = domainImageSize;
        domainImage.getLayoutParams().height = domainImageSize;
        int marginRightDomainImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(domainImage, 0, 0, marginRightDomainImage, 0);

        // domain name
        domainName = (TextView) findViewById(R.id.txtDomainName);
        float textSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        // setTextSize(float) reads its argument as scaled pixels, so the value already scaled by
        // toScaledPx is applied in sp units.
        domainName.setTextSize(textSize);
        int marginTopDomainName = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(domainName, 0, marginTopDomainName, 0, 0);

        // sound image
        soundImage = (ImageView) findViewById(R.id.imgSound);
        int soundImageSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        soundImage.getLayoutParams().width = soundImageSize;
        soundImage.getLayoutParams().height = soundImageSize;
        int rightMarginSoundImage = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        int topMarginSoundImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int bottomMarginSoundImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(soundImage, 0, topMarginSoundImage, rightMarginSoundImage, bottomMarginSoundImage);

        labelsLayout = (LinearLayout) findViewById(R.id.llyLabels);
        int verticalPaddingLabelslayout = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        labelsLayout.setPadding(0, 0, 0, verticalPaddingLabelslayout);
        int topMarginLabelsLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setMargins(labelsLayout, 0, topMarginLabelsLayout, 0, 0);

        // left header layout - XP
        spXpLayout = (RelativeLayout) findViewById(R.id.lySpXP);
        int paddingForLayerSpXP = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        spXpLayout.setPadding(paddingForLayerSpXP, paddingForLayerSpXP, paddingForLayerSpXP, paddingForLayerSpXP);
        int rightMarginLayerSpXP = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(spXpLayout, 0, 0, rightMarginLayerSpXP, 0);

        // left header layout first part - XP
        leftSpXpLayout = (RelativeLayout) findViewById(R.id.lyLeftSpXP);
        int paddingLeftLeftSpXpLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        leftSpXpLayout.setPadding(paddingLeftLeftSpXpLayout, 0, 0, 0);
        leftSpXpText = (TextView) findViewById(R.id.txtSpXPLeft);
        float leftSpXpTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
        leftSpXpText.setTextSize(leftSpXpTextSize);

        // left header layout second part - XP
        spXpSeparator = (CustomSeparator) findViewById(R.id.surfaceViewSpXP);
        int paddingSpXPSeparator = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        spXpSeparator.setPadding(paddingSpXPSeparator, paddingSpXPSeparator, paddingSpXPSeparator, paddingSpXPSeparator);

        // right header layout second part - XP
        rightSpXpLayout = (RelativeLayout) findViewById(R.id.lyRightSpXP);
        int paddingRightRightSpXpLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rightSpXpLayout.setPadding(0, 0, paddingRightRightSpXpLayout, 0);
        // rightSpXpText shows the score from onScoreChanged; the stats thread first sets it to
        // "0".
        rightSpXpText = (TextView) findViewById(R.id.txtSpXPRight);
        float rightSpXpTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
        rightSpXpText.setTextSize(rightSpXpTextSize);

        // left header layout - PB
        spPbLayout = (RelativeLayout) findViewById(R.id.lySpPB);
        int paddingForLayerSpPB = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        spPbLayout.setPadding(paddingForLayerSpPB, paddingForLayerSpPB, paddingForLayerSpPB, paddingForLayerSpPB);
        int rightMarginLayerSpPB = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(spPbLayout, 0, 0, rightMarginLayerSpPB, 0);

        // left header layout first part - PB
        leftSpPbLayout = (RelativeLayout) findViewById(R.id.lyLeftSpPB);
        int paddingLeftLeftSpPbLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        leftSpPbLayout.setPadding(paddingLeftLeftSpPbLayout, 0, 0, 0);
        leftSpPbText = (TextView) findViewById(R.id.txtSpPBLeft);
        float leftSpPbTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
        leftSpPbText.setTextSize(leftSpPbTextSize);

        // left header layout second part - PB
        spPbSeparator = (CustomSeparator) findViewById(R.id.surfaceViewSpPB);
        int paddingSpPBSeparator = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        spPbSeparator.setPadding(paddingSpPBSeparator, paddingSpPBSeparator, paddingSpPBSeparator, paddingSpPBSeparator);

        // right header layout second part - PB
        rightSpPbLayout = (RelativeLayout) findViewById(R.id.lyRightSpPB);
        int paddingRightRightSpPbLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rightSpPbLayout.setPadding(0, 0, paddingRightRightSpPbLayout, 0);
        // rightSpPbText first receives playerStats.oppCups from the stats thread and is later
        // overwritten by onSecondsUpdated with the seconds left.
        rightSpPbText = (TextView) findViewById(R.id.txtSpPBRight);
        float rightSpPbTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
        rightSpPbText.setTextSize(rightSpPbTextSize);

        // left header layout - FB
        spFbLayout = (RelativeLayout) findViewById(R.id.lySpFB);
        int paddingForLayerSpFB = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        spFbLayout.setPadding(paddingForLayerSpFB, paddingForLayerSpFB, paddingForLayerSpFB, paddingForLayerSpFB);
        int rightMarginLayerSpFB = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        setMargins(spFbLayout, 0, 0, rightMarginLayerSpFB, 0);

        // left header layout first part - FB
        leftSpFbLayout = (RelativeLayout) findViewById(R.id.lyLeftSpFB);
        // The FB pair has an image on its left instead of text; onRoomJoined loads the joining
        // friend's avatar into it.
        int leftSpFbLayoutWidth = ScreenUtils.toScaledPxInt(11, getApplicationContext());
        leftSpFbLayout.getLayoutParams().width = leftSpFbLayoutWidth;
        leftSpFbImage = (ImageView) findViewById(R.id.imgSpFBLeft);
        int imgWidthSpFB = ScreenUtils.toScaledPxInt(22, getApplicationContext());
        leftSpFbImage.getLayoutParams().width = imgWidthSpFB;

        // left header layout second part - FB
        spFbSeparator = (CustomSeparator) findViewById(R.id.surfaceViewSpFB);
        int paddingSpFBSeparator = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        spFbSeparator.setPadding(paddingSpFBSeparator, paddingSpFBSeparator, paddingSpFBSeparator, paddingSpFBSeparator);

        // right header layout second part - FB
        rightSpFbLayout = (RelativeLayout) findViewById(R.id.lyRightSpFB);
        int paddingRightRightSpFbLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        rightSpFbLayout.setPadding(0, 0, paddingRightRightSpFbLayout, 0);
        // rightSpFbText is blanked in onCreate and later set to the friend's score by
        // onRoomJoined.
        rightSpFbText = (TextView) findViewById(R.id.txtSpFBRight);
        float rightSpFbTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
        rightSpFbText.setTextSize(rightSpFbTextSize);

        // coins
        coinsImage = (ImageView) findViewById(R.id.imgCoins);
        int coinsImageSize = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        coinsImage.getLayoutParams().width = coinsImageSize;
        coinsImage.getLayoutParams().height = coinsImageSize;
        // coinsText is the balance display of the standard header. The stats thread,
        // onCoinsUpdated and the return from BuyActivity all write it.
        coinsText = (TextView) findViewById(R.id.txtCoins);
        float coinsTextSize = ScreenUtils.toScaledPx(14, getApplicationContext());
        coinsText.setTextSize(coinsTextSize);
        int paddingTopCoins = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        int paddingBottomCoins = ScreenUtils.toScaledPxInt(2, getApplicationContext());
        coinsText.setPadding(0, paddingTopCoins, 0, paddingBottomCoins);
        int leftMarginCoins = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        setMargins(coinsText, leftMarginCoins, 0, 0, 0);

        // progress
        progressLayout = (LinearLayout) findViewById(R.id.lly_progress);
        int heightLayerProgress = ScreenUtils.toScaledPxInt(3, getApplicationContext());
        progressLayout.getLayoutParams().height = heightLayerProgress;

        progressBar = findViewById(R.id.v_progress);
        progressBarBg = findViewById(R.id.v_progress_bg);

    }

    /**
     * Binds and sizes the wrong-answer panel variant with a close image and a single next button.
     * The "F" and "G" modes use it, showing lyWrongAnswerG instead of lyWrongAnswer.
     */
    private void bindWrongViews() {

        // close image
        closeWrongImage = (ImageView) findViewById(R.id.imgWrongCloseG);
        int closeWrongImageSize = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        closeWrongImage.getLayoutParams().width = closeWrongImageSize;
        closeWrongImage.getLayoutParams().height = closeWrongImageSize;
        int topMarginWrongImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int leftMarginWrongImage = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        setMargins(closeWrongImage, leftMarginWrongImage, topMarginWrongImage, 0, 0);

        // text
        wrongText1G = (TextView) findViewById(R.id.lblWrongAnswerPart1G);
        float wrongTextSize1G = ScreenUtils.toScaledPx(36, getApplicationContext());
        wrongText1G.setTextSize(wrongTextSize1G);
        wrongText2G = (TextView) findViewById(R.id.lblWrongAnswerPart2G);
        float wrongTextSize2G = ScreenUtils.toScaledPx(19, getApplicationContext());
        wrongText2G.setTextSize(wrongTextSize2G);

        // next button
        nextWrongLayoutG = (FrameLayout) findViewById(R.id.lyWrongButtonNextG);
        int layoutHeightWrongNextG = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        nextWrongLayoutG.getLayoutParams().height = layoutHeightWrongNextG;
        nextWrongButtonG = (Button) findViewById(R.id.btnWrongNextQuestionG);
        float btnWrongNextQuestionTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        nextWrongButtonG.setTextSize(btnWrongNextQuestionTextSize);

    }

    /**
     * Binds the correct-answer variant with a close image and a single next button. The "F" and
     * "G" modes show it as lyCorrectGAnswer.
     */
    private void bindCorrectViews() {

        // close image
        closeImageG = (ImageView) findViewById(R.id.imgCloseG);
        int closeImageSize = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        closeImageG.getLayoutParams().width = closeImageSize;
        closeImageG.getLayoutParams().height = closeImageSize;
        int topMarginImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int leftMarginImage = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        setMargins(closeImageG, leftMarginImage, topMarginImage, 0, 0);

        // text
        correctText1G = (TextView) findViewById(R.id.lblCorrectAnswerPart1G);
        float correctTextSize1G = ScreenUtils.toScaledPx(36, getApplicationContext());
        correctText1G.setTextSize(correctTextSize1G);
        correctText2G = (TextView) findViewById(R.id.lblCorrectAnswerPart2G);
        float correctTextSize2G = ScreenUtils.toScaledPx(19, getApplicationContext());
        correctText2G.setTextSize(correctTextSize2G);

        // next button
        nextLayoutG = (FrameLayout) findViewById(R.id.lyButtonNextG);
        int layoutHeightCorrectNextG = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        nextLayoutG.getLayoutParams().height = layoutHeightCorrectNextG;
        nextQuestionButtonG = (Button) findViewById(R.id.btnNextQuestionG);
        float btnCorrectNextQuestionTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        nextQuestionButtonG.setTextSize(btnCorrectNextQuestionTextSize);

    }

    /**
     * Resets the match state and closes the socket if one is open. The toast appears only when a
     * connection existed. Called with no connection, as onCreate does before connecting, it only
     * clears the screen-on flag and the match fields.
     */
    private void disconnect()
    {
        clearKeepScreenOn();

        matchId = "";
        gameStarted = false;
        if (connection != null) {
            connection.closeConnection();
            Toast.makeText(this, getString(R.string.connectionClosed), Toast.LENGTH_SHORT).show();
            connection = null;
        }
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display awake while a question or the opponent search is on
     * screen; clearKeepScreenOn removes it on exit and in onStop.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    final void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Single click handler for every button and image registered in onCreate. Which ids can arrive
     * depends on the mode, because each mode registers only its own views.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnNextQuestion:
            case R.id.btnNextQuestionG:
            case R.id.btnWrongNextQuestionG:

                // Group games end after question 20, the same number at which onCoinsUsed and
                // onRoundEnd relabel the button as final. Earlier group questions fall through to
                // the general branch below.
                if (isGroupGame && questionNumber == 20) {
                    // Finish quiz for group game
                    clearKeepScreenOn();
                    finish();

                } else if (isFriendGame) {
                    // Friend games close the activity on the last question without opening
                    // ResultActivity.
                    if (lastQuestion == true) {
                        finish();
                    }
                    else {
                        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                        if (fragment != null) {
                            // 0L is passed for the domain, whereas the special-question grid
                            // passes the id of the domain the player picked.
                            fragment.loadQuestion(0L);
                        }

                        correctPanel.setVisibility(View.GONE);
                        wrongPanel.setVisibility(View.GONE);
                        questionContainer.setVisibility(View.VISIBLE);
                        adView.setEnabled(false);
                    }
                } else {

                    // Duel, open, challenge and non-final group questions arrive here. On the last
                    // question the result screen receives the game type, quiz GUID and domain id.
                    if(lastQuestion == true) {
                        // Finish quiz
                        Intent intent = new Intent(this, ResultActivity.class);
                        intent.putExtra("gameType", gameType);
                        intent.putExtra("quizGUID", quizGuid);
                        intent.putExtra("domainID", domainId);

                        startActivity(intent);
                        finish();
                    } else {

                        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                        if (fragment != null)
                        {
                            fragment.loadQuestion(0L);
                        }

                        correctPanel.setVisibility(View.GONE);
                        wrongPanel.setVisibility(View.GONE);
                        questionContainer.setVisibility(View.VISIBLE);
                        adView.setEnabled(false);
                    }
                }

                break;
            // Both cancel buttons of the opponent search leave without disconnecting; the
            // connection is closed later by onStop or onDestroy.
            case R.id.btnCancelOppGame:
            case R.id.btnCancelOppGame2:
                clearKeepScreenOn();
                finish();
                break;
            case R.id.btnVideoAds:
                // Shows the rewarded video when it is ready. Otherwise it starts loading an
                // interstitial, whose onAdLoaded callback shows it. Either way the button is then
                // disabled.
                if (rewardedAd.isLoaded()) {
                    rewardedAd.show();
                } else {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest);
                }
                videoAdsButton.setEnabled(false);
                break;
            case R.id.btnContinueQuiz:
            case R.id.btnContinueQuizPay:

                // A free continue costs 0 coins. The pay button either redirects to the shop or
                // charges continueCoinCost.
                int continueCoin = 0;
                if (v.getId() == R.id.btnContinueQuiz) {
                    continueCoin = 0;
                }
                else {
                    // check if coins are available
                    Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
                    if (balance.coins < continueCoinCost) {
                        // buy coins to continue
                        returningFromBuy = true;
                        clearKeepScreenOn();
                        Intent intent = new Intent(this, BuyActivity.class);
                        intent.putExtra("continueQuiz", true);
                        startActivity(intent);
                        return;
                    }
                    else {
                        // The price is taken and the next one doubled here, before the server
                        // answers. For example, a first paid continue charges 10 and leaves 20 for
                        // the next, and from 80 the next price is capped at 100.
                        continueCoin = continueCoinCost;
                        continueCoinCost = Math.min(continueCoinCost * 2, 100);
                    }
                }

                // check if is special question first
                if ((questionNumber + 1) % 5 == 0 && isDuelGame) {
                    // Only duel games have special questions. When the next question number is a
                    // multiple of five (questionNumber 4, 9, 14 and so on), the domain picker is
                    // shown and this return skips redeemContinue entirely.
                    showSpecialQuestion(false, roundCoins);
                    return;
                }

                // Copied to a final local so the worker thread's anonymous class can read it.
                final int continueCost = continueCoin;

                // redeemContinue runs on a worker thread, and its result is handed back through
                // runOnUiThread. Looper.prepare gives the worker a Looper, although the thread
                // never loops.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        // The request code is the fixed prefix followed by the coin cost, e.g.
                        // "H5-0" for a free continue and "H5-20" for the second paid one. The quiz
                        // GUID and the current question number go with it.
                        final Globals.ContinueResult result = Globals.getInstance().redeemContinue("H5-" + continueCost, (int)domainId, quizGuid, questionNumber);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only status "ok" resumes play. Status "coins" shows the
                                // insufficient-coins dialog, and any other status, or a null
                                // result, shows the generic error dialog; in both cases the wrong
                                // panel stays up.
                                if (result != null && result.status.equals("ok")) {
                                    onPlaySound(R.raw.use_coins);
                                    // The panel switch and the next question wait 500 ms after the
                                    // coin sound starts.
                                    new Handler().postDelayed(new Runnable(){
                                        @Override
                                        public void run() {

                                            // onCoinsUpdated also swaps the free continue button
                                            // for the paid one in the standard-header modes. The
                                            // fragment gets the new balance before it loads the
                                            // next question.
                                            onCoinsUpdated(result.balance.coins);

                                            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                                            if (fragment != null)
                                            {
                                                fragment.coins = result.balance.coins;
                                                fragment.loadQuestion(0L);
                                            }

                                            wrongPanel.setVisibility(View.GONE);
                                            questionContainer.setVisibility(View.VISIBLE);
                                            adView.setEnabled(false);
                                        }
                                    }, 500);
                                }
                                else
                                {
                                    if (result != null && result.status.equals("coins")) {
                                        AlertDialog alert = new AlertDialog.Builder(GameActivity.this)
                                                .create();
                                        alert.setTitle(getResources().getString(R.string.dialogEventInsuficientCoinsTitle));
                                        alert.setMessage(getResources().getString(R.string.dialogEventInsuficientCoins));
                                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                        alert.show();

                                    }
                                    else {

                                        AlertDialog alert = new AlertDialog.Builder(GameActivity.this)
                                                .create();
                                        alert.setTitle(getResources().getString(R.string.dialogEventErrorTitle));
                                        alert.setMessage(getResources().getString(R.string.dialogEventError));
                                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                        alert.show();
                                    }
                                }
                            }
                        });
                    }
                }).start();

                break;
            // Leaves the quiz from the wrong panel and shows the result screen with the same
            // extras as the last-question path.
            case R.id.btnFinishQuiz:
                // Finish quiz
                clearKeepScreenOn();
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("gameType", gameType);
                intent.putExtra("quizGUID", quizGuid);
                intent.putExtra("domainID", domainId);

                startActivity(intent);
                finish();
                break;
            case R.id.imgSound:
                // Each header has its own sound icon (imgSound, imgSoundO, imgSoundG). All three
                // flip the same global setting but redraw only their own image.
                boolean is_sound_on = Globals.getInstance().isSoundOn();
                Globals.getInstance().setSoundOn(!is_sound_on);

                if (Globals.getInstance().isSoundOn()) {
                    soundImage.setImageResource(R.drawable.img_sound_on_100);
                } else {
                    soundImage.setImageResource(R.drawable.img_sound_off_100);
                }


                break;

            case R.id.imgSoundO:
                boolean is_sound_o_on = Globals.getInstance().isSoundOn();
                Globals.getInstance().setSoundOn(!is_sound_o_on);

                if (Globals.getInstance().isSoundOn()) {
                    soundImageO.setImageResource(R.drawable.img_sound_on_100);
                } else {
                    soundImageO.setImageResource(R.drawable.img_sound_off_100);
                }

                break;
            case R.id.imgSoundG:
                boolean is_sound_g_on = Globals.getInstance().isSoundOn();
                Globals.getInstance().setSoundOn(!is_sound_g_on);

                if (Globals.getInstance().isSoundOn()) {
                    soundImageG.setImageResource(R.drawable.img_sound_on_100);
                } else {
                    soundImageG.setImageResource(R.drawable.img_sound_off_100);
                }

                break;
            case R.id.imgWrongCloseG:
            case R.id.imgCloseG:
                // Close images exist only in the "F" and "G" panel variants. Group games confirm
                // with a dialog whose OK button finishes, and friend games finish at once.
                if (isGroupGame) {
                    AlertDialog alert = new AlertDialog.Builder(GameActivity.this)
                            .create();
                    alert.setTitle(getResources().getString(R.string.dialog_title_group_close));
                    alert.setMessage(getResources().getString(R.string.dialog_content_group_close));
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    alert.show();
                } else if (isFriendGame) {
                    finish();
                }
                break;
        }
    }

    /**
     * Back needs two presses within 2000 ms. The second press disconnects, releases the fragment
     * and then lets the default back handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce == false) {
            Toast.makeText(this, getString(R.string.backPressed), Toast.LENGTH_SHORT).show();
            backPressedOnce = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
        else {
            backPressedOnce = false;
            disconnect();

            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            if (fragment != null) {
                fragment.release();
            }
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen for the mode chosen by gameType, starts the fragment or the opponent
     * connection, sets up the three ad types and fetches stats for the header. Globals must be
     * initialised before any of its calls below, which the needsInit check at the top ensures.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Make sure Globals is initialized.
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        // Panels shared by all modes; the correct, wrong and special panels are swapped against
        // questionContainer throughout the game.
        questionContainer = (FrameLayout) findViewById(R.id.fragment_question_container);
        correctPanel  = (FrameLayout) findViewById(R.id.rly_question_correct);
        wrongPanel = (FrameLayout) findViewById(R.id.rly_question_wrong);
        specialPanel = (FrameLayout) findViewById(R.id.rly_question_special);
        finishLayout = (RelativeLayout) findViewById(R.id.fragment_quiz_finish);
        gameOverText = (TextView) findViewById(R.id.textView8);
        finalScoreText = (TextView) findViewById(R.id.lblFinalScore);
        waitOpponentLayout = (RelativeLayout) findViewById(R.id.rllWaitOpponent);
        waitProgressBar = (ProgressBar) findViewById(R.id.pBarWaiting);
        searchOpponentText = (TextView) findViewById(R.id.txtSearchOpponent);
        // The waiting-screen texts and the two cancel buttons are sized here for every mode,
        // although only "O" registers their click listeners.
        float searchOpponentTextSize = ScreenUtils.toScaledPx(28, getApplicationContext());
        searchOpponentText.setTextSize(searchOpponentTextSize);
        int marginBottomSearchOpp = ScreenUtils.toScaledPxInt(25, getApplicationContext());
        setMargins(searchOpponentText, 0, 0, 0, marginBottomSearchOpp);

        cancelOppButton = (Button) findViewById(R.id.btnCancelOppGame);
        int btnCancelOppWidth = ScreenUtils.toScaledPxInt(250, getApplicationContext());
        cancelOppButton.getLayoutParams().width = btnCancelOppWidth;
        int btnCanceloppHeight = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        cancelOppButton.getLayoutParams().height = btnCanceloppHeight;
        float btnCanceloppTextSize = ScreenUtils.toScaledPx(14, getApplicationContext());
        cancelOppButton.setTextSize(btnCanceloppTextSize);
        int btnCanceloppMarginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(cancelOppButton, 0, 0, 0, btnCanceloppMarginBottom);

        waitBegin3sLayout = (RelativeLayout) findViewById(R.id.rllWaitGameBegin3s);
        waitBegin3sText = (TextView) findViewById(R.id.txtWaitGameBegin3s);
        float waitBegin3sTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        waitBegin3sText.setTextSize(waitBegin3sTextSize);

        waitBegin3sTopText = (TextView) findViewById(R.id.txtWaitGameBegin3sTop);
        float waitBegin3sTopTextSize = ScreenUtils.toScaledPx(25, getApplicationContext());
        waitBegin3sTopText.setTextSize(waitBegin3sTopTextSize);
        int marginBottomWaitBegin3sTop = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        setMargins(waitBegin3sTopText, 0, 0, 0, marginBottomWaitBegin3sTop);

        cancelOppButton2 = (Button) findViewById(R.id.btnCancelOppGame2);
        int btnCancelOppWidth2 = ScreenUtils.toScaledPxInt(250, getApplicationContext());
        cancelOppButton2.getLayoutParams().width = btnCancelOppWidth2;
        int btnCanceloppHeight2 = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        cancelOppButton2.getLayoutParams().height = btnCanceloppHeight2;
        float btnCanceloppTextSize2 = ScreenUtils.toScaledPx(14, getApplicationContext());
        cancelOppButton2.setTextSize(btnCanceloppTextSize2);
        int btnCanceloppMarginBottom2 = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(cancelOppButton2, 0, 0, 0, btnCanceloppMarginBottom2);

        // Look up the AdView as a resource.
        adView = (AdView)this.findViewById(R.id.adView);
        int adViewTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setMargins(adView, 0, adViewTopMargin, 0, 0);

        wrongTopLayout = (RelativeLayout) findViewById(R.id.rly_wrong_top);
        wrongTextLayout = (RelativeLayout) findViewById(R.id.rly_wrong_text);
        wrongAnswerText1 = (TextView) findViewById(R.id.lblWrongAnswerPart1);
        float wrongTextSize1 = ScreenUtils.toScaledPx(34, getApplicationContext());
        wrongAnswerText1.setTextSize(wrongTextSize1);
        int wrongText1MarginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(wrongAnswerText1, 0, 0, 0, wrongText1MarginBottom);

        wrongAnswerText2 = (TextView) findViewById(R.id.lblWrongAnswerPart2);
        float wrongTextSize2 = ScreenUtils.toScaledPx(18, getApplicationContext());
        wrongAnswerText2.setTextSize(wrongTextSize2);

        wrongLeftDivider = findViewById(R.id.v_wrong_left);
        int wrongLeftDividerHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        wrongLeftDivider.getLayoutParams().height = wrongLeftDividerHeight;

        wrongButtonsLayout = (LinearLayout) findViewById(R.id.rly_wrong_buttons);

        videoAdsButton = (Button) findViewById(R.id.btnVideoAds);
        float btnVideoAdsTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        videoAdsButton.setTextSize(btnVideoAdsTextSize);

        // btnContinueQuiz is a RelativeLayout that acts as the free continue button, and
        // btnContinueQuizPay below is the paid one. onRoundEnd and onCoinsUpdated show one of the
        // two and hide the other.
        continueQuizLayout = (RelativeLayout) findViewById(R.id.btnContinueQuiz);
        int btnContinueLeftPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinueRightPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinueTopPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinueBottomPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        continueQuizLayout.setPadding(btnContinueLeftPadding, btnContinueTopPadding, btnContinueRightPadding, btnContinueBottomPadding);
        continueQuizText = (TextView) findViewById(R.id.txtContinueQuiz);
        float txtContinueQuizTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        continueQuizText.setTextSize(txtContinueQuizTextSize);

        freeBadgeLeftLayout = (RelativeLayout) findViewById(R.id.lyLeft2);
        int lyLeft2PaddingLeft = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        freeBadgeLeftLayout.setPadding(lyLeft2PaddingLeft, 0, 0, 0);
        freeBadgeSeparator = (CustomSeparator) findViewById(R.id.surfaceView2);
        int surfaceView2PaddingTop = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int surfaceView2PaddingBottom = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        freeBadgeSeparator.setPadding(0, surfaceView2PaddingTop, 0, surfaceView2PaddingBottom);

        freeBadgeRightLayout = (RelativeLayout) findViewById(R.id.lyRight2);
        int lyRight2PaddingRight = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        freeBadgeRightLayout.setPadding(0, 0, lyRight2PaddingRight, 0);

        contentLayout = (RelativeLayout) findViewById(R.id.lyContent);

        skipText = (TextView) findViewById(R.id.txtSKIP);
        float txtSKIPTextSize = ScreenUtils.toScaledPx(20, getApplicationContext());
        skipText.setTextSize(txtSKIPTextSize);
        int txtSKIPPaddingLeft = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int txtSKIPPaddingRight = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        skipText.setPadding(txtSKIPPaddingLeft, 0, txtSKIPPaddingRight, 0);

        continueQuizPayLayout = (RelativeLayout) findViewById(R.id.btnContinueQuizPay);
        int btnContinuePayLeftPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinuePayRightPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinuePayTopPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int btnContinuePayBottomPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        continueQuizPayLayout.setPadding(btnContinuePayLeftPadding, btnContinuePayTopPadding, btnContinuePayRightPadding, btnContinuePayBottomPadding);
        continueQuizPayText = (TextView) findViewById(R.id.txtContinueQuizPay);
        float txtContinueQuizPayTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        continueQuizPayText.setTextSize(txtContinueQuizPayTextSize);

        coinsPayText  = (TextView) findViewById(R.id.txtCoinsPay);
        float txtCoinsPayTextSize = ScreenUtils.toScaledPx(25, getApplicationContext());
        coinsPayText.setTextSize(txtCoinsPayTextSize);
        int txtCoinsPayLeftPadding = ScreenUtils.toScaledPxInt(10, getApplicationContext());
        int txtCoinsPayRightPadding = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        coinsPayText.setPadding(txtCoinsPayLeftPadding, 0, txtCoinsPayRightPadding, 0);

        coinsPayImage = (ImageView) findViewById(R.id.imgCoinsPay);
        int coinsPayImageSize = ScreenUtils.toScaledPxInt(25, getApplicationContext());
        coinsPayImage.getLayoutParams().width = coinsPayImageSize;
        coinsPayImage.getLayoutParams().height = coinsPayImageSize;

        finishQuizButton = (Button) findViewById(R.id.btnFinishQuiz);
        float btnFinishQuizTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        finishQuizButton.setTextSize(btnFinishQuizTextSize);

        wrongRightDivider = findViewById(R.id.v_wrong_right);
        int wrongRightDividerHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
        wrongRightDivider.getLayoutParams().height = wrongRightDividerHeight;

        wrongBottomLayout = (RelativeLayout) findViewById(R.id.rly_wrong_bottom);
        wrongAnswerText3 = (TextView) findViewById(R.id.lblWrongAnswerPart3);
        float wrongTextSize3 = ScreenUtils.toScaledPx(18, getApplicationContext());
        wrongAnswerText3.setTextSize(wrongTextSize3);
        int wrongText3MarginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(wrongAnswerText3, 0, 0, 0, wrongText3MarginBottom);

        correctTextLayout = (RelativeLayout) findViewById(R.id.rly_correct_text);
        correctText1 = (TextView) findViewById(R.id.lblCorrectAnswerPart1);
        float correctTextSize1 = ScreenUtils.toScaledPx(36, getApplicationContext());
        correctText1.setTextSize(correctTextSize1);
        int correctText1MarginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(correctText1, 0, 0, 0, correctText1MarginBottom);

        correctText2 = (TextView) findViewById(R.id.lblCorrectAnswerPart2);
        float correctTextSize2 = ScreenUtils.toScaledPx(19, getApplicationContext());
        correctText2.setTextSize(correctTextSize2);

        correctButtonsLayout = (LinearLayout) findViewById(R.id.rly_correct_buttons);

        nextLayout = (FrameLayout) findViewById(R.id.lyButtonNext);
        int layoutHeightCorrectNext = ScreenUtils.toScaledPxInt(50, getApplicationContext());
        nextLayout.getLayoutParams().height = layoutHeightCorrectNext;

        nextQuestionButton = (Button) findViewById(R.id.btnNextQuestion);
        float btnNextQuestionTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        nextQuestionButton.setTextSize(btnNextQuestionTextSize);

        correctBottomLayout = (RelativeLayout) findViewById(R.id.rly_correct_bottom);
        correctText3 = (TextView) findViewById(R.id.lblCorrectAnswerPart3);
        float correctTextSize3 = ScreenUtils.toScaledPx(19, getApplicationContext());
        correctText3.setTextSize(correctTextSize3);
        int correctText3MarginBottom = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        setMargins(correctText3, 0, 0, 0, correctText3MarginBottom);

        specialTextLayout = (RelativeLayout) findViewById(R.id.rly_special_text);
        specialText1 = (TextView) findViewById(R.id.lblSpecialAnswerPart1);
        float specialTextSize1 = ScreenUtils.toScaledPx(36, getApplicationContext());
        specialText1.setTextSize(specialTextSize1);
        int specialText1MarginBottom = ScreenUtils.toScaledPxInt(20, getApplicationContext());
        setMargins(specialText1, 0, 0, 0, specialText1MarginBottom);

        specialText2 = (TextView) findViewById(R.id.lblSpecialAnswerPart2);
        float specialTextSize2 = ScreenUtils.toScaledPx(19, getApplicationContext());
        specialText2.setTextSize(specialTextSize2);

        specialButtonsLayout = (LinearLayout) findViewById(R.id.rly_special_buttons);

        domainsGridLayout = (RelativeLayout) findViewById(R.id.lyGridDomains);
        specialTextX = (TextView) findViewById(R.id.lblSpecialAnswerPartX);
        float specialTextXSize = ScreenUtils.toScaledPx(18, getApplicationContext());
        specialTextX.setTextSize(specialTextXSize);
        int specialTextXMarginBottom = ScreenUtils.toScaledPxInt(5, getApplicationContext());
        setMargins(specialTextX, 0, 0, 0, specialTextXMarginBottom);
        domainsGrid = (GridView) findViewById(R.id.grdDomains);

        specialBottomLayout = (RelativeLayout) findViewById(R.id.rly_special_bottom);

        specialText3 = (TextView) findViewById(R.id.lblSpecialAnswerPart3);
        float specialTextSize3 = ScreenUtils.toScaledPx(19, getApplicationContext());
        specialText3.setTextSize(specialTextSize3);
        int specialText3MarginBottom = ScreenUtils.toScaledPxInt(40, getApplicationContext());
        setMargins(specialText3, 0, 0, 0, specialText3MarginBottom);

        // Initialize the Mobile Ads SDK with an AdMob App ID.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));

        // Cleared on each creation, so a new instance never starts in the return-from-shop state.
        returningFromBuy = false;

        // Separator text uses toScaledDensityPx, a different conversion from the toScaledPx used
        // for TextView sizes.
        freeBadgeSeparator.setTextSize(ScreenUtils.toScaledDensityPx(12, getApplicationContext()));

        // Server host and port are fetched on a worker thread that nothing waits for, so the
        // delayed connect below uses whatever values are present when it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
            Looper.prepare();

            Globals.ServerConfig config = Globals.getInstance().getServerConfig();
            // Host and port change together under one lock, which the connect takes too.
            synchronized (GameActivity.class) {
                serverPort = config.port;
                serverHost = config.host;
            }}}).start();

        // qNr defaults to 0, and only group games use it as the starting question; groupName is
        // final because the stats thread reads it.
        domainId =  getIntent().getLongExtra("domainID", 0);
        gameType = getIntent().getStringExtra("gameType");
        String quizGuidExtra = getIntent().getStringExtra("quizGUID");
        int questionNr = getIntent().getIntExtra("qNr", 0);
        final String groupName = getIntent().getStringExtra("groupName");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // All flags start false and at most one is set, so an unknown gameType takes none of the
        // branches below.
        isDuelGame = false;
        isFriendGame = false;
        isOpenGame = false;
        isGroupGame = false;
        isChallengeGame = false;

        if (gameType != null && gameType.equals("S")) {
            isDuelGame = true;
        }
        else if (gameType != null && gameType.equals("F")) {
            isFriendGame = true;
        }
        else if (gameType != null && gameType.equals("O")) {
            isOpenGame = true;
        }
        else if (gameType != null && gameType.equals("G")) {
            // Group mode binds its header inline here rather than through a helper; onProgress
            // drives its separate progress strip through the G fields.
            isGroupGame = true;

            progressLayoutG = (LinearLayout) findViewById(R.id.lly_progress_g);
            int heightLayerProgressG = ScreenUtils.toScaledPxInt(3, getApplicationContext());
            progressLayoutG.getLayoutParams().height = heightLayerProgressG;

            progressBarG = findViewById(R.id.v_progress_g);
            progressBarBgG = findViewById(R.id.v_progress_bg_g);

            headerLayoutG = (RelativeLayout) findViewById(R.id.rly_main_header_g);
            int paddingLeftHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int paddingRightHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int paddingTopHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
            int paddingBottomHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
            headerLayoutG.setPadding(paddingLeftHeaderLayout, paddingTopHeaderLayout, paddingRightHeaderLayout, paddingBottomHeaderLayout);

            // domain image
            domainImageG = (ImageView) findViewById(R.id.imgDomainG);

            int domainImageSize = ScreenUtils.toScaledPxInt(60, getApplicationContext());
            domainImageG.getLayoutParams().width = domainImageSize;
            domainImageG.getLayoutParams().height = domainImageSize;
            int marginRightDomainImage = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(domainImageG, 0, 0, marginRightDomainImage, 0);

            // domain name
            domainNameG = (TextView) findViewById(R.id.txtDomainNameG);

            // group name
            groupNameG = (TextView) findViewById(R.id.txtGroupNameG);

            // sound image
            soundImageG = (ImageView) findViewById(R.id.imgSoundG);
            int soundImageSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            soundImageG.getLayoutParams().width = soundImageSize;
            soundImageG.getLayoutParams().height = soundImageSize;
            int rightMarginSoundImage = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            setMargins(soundImageG, 0, 0, rightMarginSoundImage, 0);

            // coinsLayoutG is the right-side coin box of the group header, kept 10 units from the
            // edge.
            coinsLayoutG = (LinearLayout) findViewById(R.id.lyRightG);
            int coinsRightMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(coinsLayoutG, 0, 0, coinsRightMargin, 0);

            // coins
            coinsImageG = (ImageView) findViewById(R.id.imgCoinsG);
            int coinsImageSize = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            coinsImageG.getLayoutParams().width = coinsImageSize;
            coinsImageG.getLayoutParams().height = coinsImageSize;
            coinsTextG = (TextView) findViewById(R.id.txtCoinsG);
            float coinsTextSize = ScreenUtils.toScaledPx(14, getApplicationContext());
            coinsTextG.setTextSize(coinsTextSize);
            int paddingTopCoins = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            int paddingBottomCoins = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            coinsTextG.setPadding(0, paddingTopCoins, 0, paddingBottomCoins);
            int leftMarginCoins = ScreenUtils.toScaledPxInt(3, getApplicationContext());
            setMargins(coinsTextG, leftMarginCoins, 0, 0, 0);
        }
        else if (gameType != null && gameType.equals("C")) {
            isChallengeGame = true;
        }

        // Duel and challenge share the standard header and the standard correct and wrong panels;
        // the other headers and the G-style panel variants are hidden.
        if (isDuelGame || isChallengeGame) {
            bindHeaderViews();

            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.headerChallenge).setVisibility(View.GONE);
            findViewById(R.id.headerGroup).setVisibility(View.GONE);

            findViewById(R.id.lyCorrectAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyCorrectGAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyWrongAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyWrongAnswerG).setVisibility(View.GONE);

            // One separator text size serves all three label pairs.
            float separatorSize = ScreenUtils.toScaledDensityPx(12, getApplicationContext());
            spXpSeparator.setTextSize(separatorSize);
            spPbSeparator.setTextSize(separatorSize);
            spFbSeparator.setTextSize(separatorSize);

            if (Globals.getInstance().isSoundOn()) {
                soundImage.setImageResource(R.drawable.img_sound_on_100);
            } else {
                soundImage.setImageResource(R.drawable.img_sound_off_100);
            }

            // The domain row supplies the name and the image key; logSelectContent records the
            // choice in analytics.
            DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
            logSelectContent(domain.name);

            // Cleared until onRoomJoined puts a friend's score there.
            rightSpFbText.setText("");
            domainName.setText(domain.name);
            // Picasso loads the domain image with fit() and centerCrop, showing a placeholder
            // while loading and an error image if the load fails. fit() defers the request until
            // the view has a measured size.
            RequestCreator request = Picasso.with(getApplicationContext()).load("https://ws.quiz-images.example/domains/" + domain.img + ".png");
            request.fit();
            request.centerCrop().error(R.drawable.img_error).placeholder(R.drawable.img_no_image_available).into(domainImage);

            // In duel and challenge games only these views reach onClick.
            videoAdsButton.setOnClickListener(this);
            finishQuizButton.setOnClickListener(this);
            continueQuizLayout.setOnClickListener(this);
            continueQuizPayLayout.setOnClickListener(this);
            nextQuestionButton.setOnClickListener(this);
            soundImage.setOnClickListener(this);
        }
        else if (isFriendGame) {
            // Friend games use the standard header with the G-style panels. The three label pairs
            // are INVISIBLE rather than GONE, so they keep their space and onRoomJoined can reveal
            // the FB pair.
            bindHeaderViews();

            bindCorrectViews();
            bindWrongViews();

            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.headerChallenge).setVisibility(View.GONE);
            findViewById(R.id.headerGroup).setVisibility(View.GONE);

            findViewById(R.id.lyCorrectAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyCorrectGAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyWrongAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyWrongAnswerG).setVisibility(View.VISIBLE);

            spXpLayout.setVisibility(View.INVISIBLE);
            spPbLayout.setVisibility(View.INVISIBLE);
            spFbLayout.setVisibility(View.INVISIBLE);

            if (Globals.getInstance().isSoundOn()) {
                soundImage.setImageResource(R.drawable.img_sound_on_100);
            } else {
                soundImage.setImageResource(R.drawable.img_sound_off_100);
            }

            DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
            logSelectContent(domain.name);

            rightSpFbText.setText("");
            domainName.setText(domain.name);
            RequestCreator request = Picasso.with(getApplicationContext()).load("https://ws.quiz-images.example/domains/" + domain.img + ".png");
            request.fit();
            request.centerCrop().error(R.drawable.img_error).placeholder(R.drawable.img_no_image_available).into(domainImage);

            closeImageG.setOnClickListener(this);
            closeWrongImage.setOnClickListener(this);
            nextQuestionButtonG.setOnClickListener(this);
            nextWrongButtonG.setOnClickListener(this);
            soundImage.setOnClickListener(this);
        }
        else if (isOpenGame) {

            // Open games bind their own header, with my-cups and opponent-cups pairs and a
            // separate progress strip.
            progressLayoutC = (LinearLayout) findViewById(R.id.lly_progress_c);
            int heightLayerProgressC = ScreenUtils.toScaledPxInt(3, getApplicationContext());
            progressLayoutC.getLayoutParams().height = heightLayerProgressC;

            progressBarC = findViewById(R.id.v_progress_c);
            progressBarBgC = findViewById(R.id.v_progress_bg_c);

            headerLayoutC = (RelativeLayout) findViewById(R.id.rly_main_header_c);
            int paddingLeftHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int paddingRightHeaderLayout = ScreenUtils.toScaledPxInt(8, getApplicationContext());
            int paddingTopHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
            int paddingBottomHeaderLayout = ScreenUtils.toScaledPxInt(4, getApplicationContext());
            headerLayoutC.setPadding(paddingLeftHeaderLayout, paddingTopHeaderLayout, paddingRightHeaderLayout, paddingBottomHeaderLayout);

            // domain image
            domainImageC = (ImageView) findViewById(R.id.imgDomainC);

            int domainImageCSize = ScreenUtils.toScaledPxInt(60, getApplicationContext());
            domainImageC.getLayoutParams().width = domainImageCSize;
            domainImageC.getLayoutParams().height = domainImageCSize;

            // domain name
            domainNameC = (TextView) findViewById(R.id.txtDomainNameC);
            int marginTopDomainNameC = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(domainNameC, 0, marginTopDomainNameC, 0, 0);

            // sound image
            soundImageO = (ImageView) findViewById(R.id.imgSoundO);
            int soundImageOSize = ScreenUtils.toScaledPxInt(30, getApplicationContext());
            soundImageO.getLayoutParams().width = soundImageOSize;
            soundImageO.getLayoutParams().height = soundImageOSize;
            int rightMarginSoundImageO = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            int topMarginSoundImageO = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            int bottomMarginSoundImageO = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(soundImageO, 0, topMarginSoundImageO, rightMarginSoundImageO, bottomMarginSoundImageO);

            // left header layout - CUPSME
            spCupsMeLayout = (RelativeLayout) findViewById(R.id.lySpCupsMe);
            int paddingForLayerSpCupsMe = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            spCupsMeLayout.setPadding(paddingForLayerSpCupsMe, paddingForLayerSpCupsMe, paddingForLayerSpCupsMe, paddingForLayerSpCupsMe);
            int rightMarginLayerSpCupsMe = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(spCupsMeLayout, 0, 0, rightMarginLayerSpCupsMe, 0);

            // left header layout first part - CUPSME
            leftCupsMeLayout = (RelativeLayout) findViewById(R.id.lyLeftCupsMe);
            int paddingLeftleftCupsMeLayout= ScreenUtils.toScaledPxInt(5, getApplicationContext());
            leftCupsMeLayout.setPadding(paddingLeftleftCupsMeLayout, 0, 0, 0);
            leftCupsMeText = (TextView) findViewById(R.id.txtCupsMeLeft);
            float leftCupsMeTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
            leftCupsMeText.setTextSize(leftCupsMeTextSize);

            // left header layout second part - CUPSME
            cupsMeSeparator = (CustomSeparator) findViewById(R.id.surfaceViewCupsMe);
            int paddingSpCupsMeSeparator = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            cupsMeSeparator.setPadding(paddingSpCupsMeSeparator, paddingSpCupsMeSeparator, paddingSpCupsMeSeparator, paddingSpCupsMeSeparator);

            // right header layout second part - CUPSME
            rightCupsMeLayout = (RelativeLayout) findViewById(R.id.lyRightCupsMe);
            int paddingRightRightCupsMeLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            rightCupsMeLayout.setPadding(0, 0, paddingRightRightCupsMeLayout, 0);
            // rightCupsMeText gets playerStats.myCups from the stats thread; rightCupsOppText gets
            // the partner's cups from onInit.
            rightCupsMeText = (TextView) findViewById(R.id.txtCupsMeRight);
            float rightCupsMeTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
            rightCupsMeText.setTextSize(rightCupsMeTextSize);

            // left header layout - CUPSOPP
            spCupsOppLayout = (RelativeLayout) findViewById(R.id.lySpCupsOpp);
            int paddingForLayerSpCupsOpp = ScreenUtils.toScaledPxInt(1, getApplicationContext());
            spCupsOppLayout.setPadding(paddingForLayerSpCupsOpp, paddingForLayerSpCupsOpp, paddingForLayerSpCupsOpp, paddingForLayerSpCupsOpp);
            int rightMarginLayerSpCupsOpp = ScreenUtils.toScaledPxInt(10, getApplicationContext());
            setMargins(spCupsOppLayout, 0, 0, rightMarginLayerSpCupsOpp, 0);

            // left header layout first part - CUPSOPP
            leftCupsOppLayout = (RelativeLayout) findViewById(R.id.lyLeftCupsOpp);
            int paddingLeftLeftCupsOppLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            leftCupsOppLayout.setPadding(paddingLeftLeftCupsOppLayout, 0, 0, 0);
            leftCupsOppText = (TextView) findViewById(R.id.txtCupsOppLeft);
            float leftCupsOppTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
            leftCupsOppText.setTextSize(leftCupsOppTextSize);

            // left header layout second part - CUPSOPP
            cupsOppSeparator = (CustomSeparator) findViewById(R.id.surfaceViewCupsOpp);
            int paddingSpCupsOppSeparator = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            cupsOppSeparator.setPadding(paddingSpCupsOppSeparator, paddingSpCupsOppSeparator, paddingSpCupsOppSeparator, paddingSpCupsOppSeparator);

            // right header layout second part - CUPSOPP
            rightCupsOppLayout = (RelativeLayout) findViewById(R.id.lyRightCupsOpp);
            int paddingRightRightCupsOppLayout = ScreenUtils.toScaledPxInt(5, getApplicationContext());
            rightCupsOppLayout.setPadding(0, 0, paddingRightRightCupsOppLayout, 0);
            rightCupsOppText = (TextView) findViewById(R.id.txtCupsOppRight);
            float rightCupsOppTextSize = ScreenUtils.toScaledPx(12, getApplicationContext());
            rightCupsOppText.setTextSize(rightCupsOppTextSize);

            // coins
            coinsImageC = (ImageView) findViewById(R.id.imgCoinsC);
            int coinsImageCSize = ScreenUtils.toScaledPxInt(20, getApplicationContext());
            coinsImageC.getLayoutParams().width = coinsImageCSize;
            coinsImageC.getLayoutParams().height = coinsImageCSize;
            // coinsTextC shows the open-game balance from the stats thread and onCoinsUpdated.
            coinsTextC = (TextView) findViewById(R.id.txtCoinsC);
            float coinsTextCSize = ScreenUtils.toScaledPx(14, getApplicationContext());
            coinsTextC.setTextSize(coinsTextCSize);
            int paddingTopCoinsC = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            int paddingBottomCoinsC = ScreenUtils.toScaledPxInt(2, getApplicationContext());
            coinsTextC.setPadding(0, paddingTopCoinsC, 0, paddingBottomCoinsC);
            int leftMarginCoinsC = ScreenUtils.toScaledPxInt(3, getApplicationContext());
            setMargins(coinsTextC, leftMarginCoinsC, 0, 0, 0);

            findViewById(R.id.header).setVisibility(View.GONE);
            findViewById(R.id.headerChallenge).setVisibility(View.VISIBLE);
            findViewById(R.id.headerGroup).setVisibility(View.GONE);

            // Open games use the standard correct and wrong panels under their own header.
            findViewById(R.id.lyCorrectAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyCorrectGAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyWrongAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyWrongAnswerG).setVisibility(View.GONE);

            float separatorValCupsMe = ScreenUtils.toScaledDensityPx(12, getApplicationContext());
            cupsMeSeparator.setTextSize(separatorValCupsMe);
            float separatorValCupsOpp = ScreenUtils.toScaledDensityPx(12, getApplicationContext());
            cupsOppSeparator.setTextSize(separatorValCupsOpp);

            // Open games register the two search cancel buttons here and the sound toggle below.
            cancelOppButton.setOnClickListener(this);
            cancelOppButton2.setOnClickListener(this);

            DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
            logSelectContent(domain.name);

            domainNameC.setText(domain.name);

            if (Globals.getInstance().isSoundOn()) {
                soundImageO.setImageResource(R.drawable.img_sound_on_100);
            } else {
                soundImageO.setImageResource(R.drawable.img_sound_off_100);
            }

            RequestCreator request = Picasso.with(getApplicationContext()).load("https://ws.quiz-images.example/domains/" + domain.img + ".png");
            request.fit();
            request.centerCrop().error(R.drawable.img_error).placeholder(R.drawable.img_no_image_available).into(domainImageC);

            soundImageO.setOnClickListener(this);
        }
        else if (isGroupGame) {
            // Group games use the group header and the G-style panels; the stats thread fills the
            // coins text and the group name later.
            bindCorrectViews();
            bindWrongViews();

            findViewById(R.id.header).setVisibility(View.GONE);
            findViewById(R.id.headerChallenge).setVisibility(View.GONE);
            findViewById(R.id.headerGroup).setVisibility(View.VISIBLE);

            findViewById(R.id.lyCorrectAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyCorrectGAnswer).setVisibility(View.VISIBLE);
            findViewById(R.id.lyWrongAnswer).setVisibility(View.GONE);
            findViewById(R.id.lyWrongAnswerG).setVisibility(View.VISIBLE);

            DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(domainId);
            logSelectContent(domain.name);

            if (Globals.getInstance().isSoundOn()) {
                soundImageG.setImageResource(R.drawable.img_sound_on_100);
            } else {
                soundImageG.setImageResource(R.drawable.img_sound_off_100);
            }

            domainNameG.setText(domain.name);

            RequestCreator request = Picasso.with(getApplicationContext()).load("https://ws.quiz-images.example/domains/" + domain.img + ".png");
            request.fit();
            request.centerCrop().error(R.drawable.img_error).placeholder(R.drawable.img_no_image_available).into(domainImageG);

            soundImageG.setOnClickListener(this);
            closeImageG.setOnClickListener(this);
            closeWrongImage.setOnClickListener(this);
            nextQuestionButtonG.setOnClickListener(this);
            nextWrongButtonG.setOnClickListener(this);
        }

        // Fragment creation differs by mode. "S" and "F" start with an empty match id, "G" resumes
        // quizGuid at the qNr question, and "C" starts quizGuid at 0. "O" adds no fragment here;
        // waitTime3s adds it after a match.
        QuestionFragment fragment;
        if (isDuelGame || isFriendGame)
        {
            // The screen stays on from the start in these modes; open games turn it on only in
            // onConnected.
            keepScreenOn();

            fragment = QuestionFragment.newInstance(gameType, "", (int) domainId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_question_container, fragment).commit();
        }
        else if (isOpenGame)
        {
            // Open games show the search screen, drop any old connection and connect after 1000
            // ms. CommClient reports back to this activity through onConnected or onConnectFailed.
            questionContainer.setVisibility(View.GONE);
            waitOpponentLayout.setVisibility(View.VISIBLE);
            adView.setEnabled(true);

            waitSeconds = 20;
            disconnect();
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    synchronized (GameActivity.class) {
                        connection = new CommClient(serverHost, serverPort, GameActivity.this);
                    }
                    connection.connect();
                }
            }, 1000);

        }
        else if (isGroupGame) {
            quizGuid = quizGuidExtra;
            keepScreenOn();

            fragment = QuestionFragment.newInstance(gameType, "", (int) domainId, quizGuid, questionNr);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_question_container, fragment).commit();
        }
        else if (isChallengeGame) {

            quizGuid = quizGuidExtra;
            keepScreenOn();

            fragment = QuestionFragment.newInstance(gameType, "", (int) domainId, quizGuid, 0);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_question_container, fragment).commit();
        }

        // The interstitial is created with its unit id but not loaded here; btnVideoAds loads it
        // on demand.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        new AdRequest.Builder();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Cleared on load so that onAdOpened alone marks a real opening.
                adShown = false;

                // If isLoaded is false here, the dialog's OK button still resumes the quiz as if
                // the ad had been watched. Duel games get a special question at every fifth
                // question, and all other cases get the next question.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    AlertDialog alert = new AlertDialog.Builder(GameActivity.this)
                            .create();
                    alert.setTitle(getResources().getString(R.string.fullscreenAdErrorTitle));
                    alert.setMessage(getResources().getString(R.string.fullscreenAdErrorContent));
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if ((questionNumber + 1) % 5 == 0 && isDuelGame) {
                                        showSpecialQuestion(false, roundCoins);
                                    } else {
                                        questionContainer.setVisibility(View.VISIBLE);
                                        wrongPanel.setVisibility(View.GONE);
                                        adView.setEnabled(false);

                                        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                                        if (fragment != null) {
                                            fragment.loadQuestion(0L);
                                        }
                                    }
                                }
                            });
                    alert.show();

                }
            }

            // The failure dialog only re-enables btnVideoAds, and the wrong panel stays up so the
            // player can try again or choose another option.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                AlertDialog alert = new AlertDialog.Builder(GameActivity.this)
                        .create();
                alert.setTitle(getResources().getString(R.string.fullscreenAdErrorTitle));
                alert.setMessage(getResources().getString(R.string.fullscreenAdErrorContent));
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnOK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                videoAdsButton.setEnabled(true);
                            }
                        });
                alert.show();
            }

            // Resumes only when no onAdOpened came before the close; after a real opening adShown
            // is true and onResume does the resume.
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                if (adShown == false) {
                    if ((questionNumber + 1) % 5 == 0 && isDuelGame) {
                        showSpecialQuestion(false, roundCoins);
                    } else {
                        questionContainer.setVisibility(View.VISIBLE);
                        wrongPanel.setVisibility(View.GONE);
                        adView.setEnabled(false);

                        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                        if (fragment != null) {
                            fragment.loadQuestion(0L);
                        }
                    }
                }
            }

            // Marks the ad as shown, so onStop saves the timer instead of ending the game and
            // onResume resumes the quiz.
            @Override
            public void onAdOpened() {
                super.onAdOpened();

                adShown = true;
            }
        });

        // The banner is hidden when ads are disabled. Otherwise it loads once, and its listener
        // only marks pausedForAd when the user opens it or leaves the app through it.
        if (!Globals.getInstance().adsEnabled()) {
            adView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    pausedForAd = true;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    pausedForAd = true;
                }

            });
        }

        // The rewarded ad is requested once at creation and requested again after each close that
        // followed a reward.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                rewardEarned = true;
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            // Without a preceding onRewarded this callback only clears rewardEarned. After a
            // reward it reloads the ad and resumes the quiz, but only if adShown is false;
            // otherwise onResume takes the resume.
            @Override
            public void onRewardedVideoAdClosed() {
                if (rewardEarned) {
                    rewardedAd.loadAd(getResources().getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());

                    if (adShown == false) {
                        if ((questionNumber + 1) % 5 == 0 && isDuelGame) {
                            showSpecialQuestion(false, roundCoins);
                        } else {
                            questionContainer.setVisibility(View.VISIBLE);
                            wrongPanel.setVisibility(View.GONE);
                            adView.setEnabled(false);

                            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                            if (fragment != null) {
                                fragment.loadQuestion(0L);
                            }
                        }
                    }
                }

                rewardEarned = false;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                adShown = true;
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        // Domain stats and the coin balance are fetched on a worker thread, then written to the
        // header of the current mode on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                final Globals.DomainStats playerStats = Globals.getInstance().getDomainStats(domainId);
                final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDuelGame || isChallengeGame || isFriendGame) {
                            // The XP label starts at "0", and onScoreChanged updates it later. The
                            // PB label shows oppCups until onSecondsUpdated writes seconds there.
                            rightSpXpText.setText("0");
                            rightSpPbText.setText(Integer.toString(playerStats.oppCups));
                            coinsText.setText(Integer.toString(balance.coins));
                        }
                        else if (isOpenGame) {
                            rightCupsMeText.setText(Integer.toString(playerStats.myCups));
                            coinsTextC.setText(Integer.toString(balance.coins));
                        }
                        else if (isGroupGame) {
                            coinsTextG.setText(Integer.toString(balance.coins));
                            // The group name is prefixed with the localised label and a space,
                            // e.g. label "Group:" and name "Alpha" give "Group: Alpha".
                            String langGroupName = getResources().getString(R.string.txtGroupName) + " " + groupName;
                            groupNameG.setText(langGroupName);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Releases the rewarded ad before the connection cleanup below.
     */
    @Override
    public void onDestroy() {
        rewardedAd.destroy(this);
        // A connection that onStop left open (no question yet, e.g. still waiting for an
        // opponent) is closed here.
        if (connection != null) {
            connection.closeConnection();
            connection = null;
        }

        super.onDestroy();
    }

    /**
     * The rewarded ad is paused and resumed together with the activity.
     */
    @Override
    public void onPause() {
        rewardedAd.pause(this);

        super.onPause();
    }

    /**
     * At most one resume path runs, checked in this order: returning from the shop, an
     * interstitial or rewarded ad having opened, a banner ad having taken the user away, or an
     * earlier full stop.
     */
    @Override
    public void onResume() {
        rewardedAd.resume(this);

        super.onResume();

        // Make sure Globals is initialized.
        if (Globals.getInstance().needsInit())
            Globals.getInstance().init(getApplicationContext());

        if (returningFromBuy) {
            returningFromBuy = false;

            // The balance is read on the UI thread to relabel the pay button, while
            // markContinuePurchased runs on a worker.
            final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Globals.getInstance().markContinuePurchased(domainId);
                }
            }).start();

            // With continueCoinCost 20 and 15 coins, the button offers to buy and shows 5, the
            // missing amount. With 25 coins it offers to pay and shows 20.
            if (balance.coins < continueCoinCost) {
                continueQuizPayText.setText(R.string.btnContinueQuizPay_Text_Buy);
                coinsPayText.setText(Integer.toString(continueCoinCost - balance.coins));
            }
            else {
                continueQuizPayText.setText(R.string.btnContinueQuizPay_Text);
                coinsPayText.setText(Integer.toString(continueCoinCost));
            }
            coinsText.setText(Integer.toString(balance.coins));

            // Returns with the timer untouched while the wrong panel is still up.
            return;
        }

        // After an interstitial or rewarded ad the quiz moves on. Duel games open the special
        // picker when the next question number is a multiple of five, and every other case loads
        // the next question.
        if (adShown == true) {
            adShown = false;

            // check if is special question first
            if ((questionNumber + 1) % 5 == 0 && isDuelGame) {
                showSpecialQuestion(false, roundCoins);
            }
            else {

                questionContainer.setVisibility(View.VISIBLE);
                wrongPanel.setVisibility(View.GONE);
                adView.setEnabled(false);

                QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                if (fragment != null) {
                    fragment.loadQuestion(0L);
                }
            }
        }
        else if (pausedForAd == true) {
            pausedForAd = false;

            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            // Open games are skipped here, matching onStop, which never saves their timer; the
            // saved seconds are used once and then marked invalid.
            if (fragment != null && !(isOpenGame)) {
                if (hasSavedState == true) {
                    hasSavedState = false;

                    fragment.restartTimer(savedSeconds);
                }
            }
        }
        else if (resumeNeeded) {
            // After a full stop the fragment's timer is restarted with 0.
            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            if (fragment != null) {
                fragment.restartTimer(0);
            }
        }
    }

    /**
     * Tells a temporary leave apart from a real stop. A banner-ad leave or an opened interstitial
     * or rewarded ad only saves the remaining seconds of a visible question outside "O" mode, and
     * a trip to the shop does nothing. Any other stop ends the session: stopped is set, the screen
     * flag is cleared, and an open match is ended and closed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (pausedForAd == true) {
            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            if (fragment != null && !(isOpenGame) && questionContainer.getVisibility() == View.VISIBLE)  {
                // Saved only when a question is on screen and the game is not "O"; hasSavedState
                // lets onResume restore it.
                savedSeconds = fragment.getRemainingSeconds();
                hasSavedState = true;
            }
            return;
        }
        else if (returningFromBuy) {
            // Skip processing
            return;
        }
        else if (adShown == true) {
            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            if (fragment != null && !(isOpenGame) && questionContainer.getVisibility() == View.VISIBLE) {
                savedSeconds = fragment.getRemainingSeconds();
                hasSavedState = true;
            }
            return;
        }

        // From here on the stop counts as final, and the opponent-wait ticker sees stopped and
        // ends.
        stopped = true;
        try {
            clearKeepScreenOn();

            QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
            if (fragment != null)  {
                if (fragment != null && !(isOpenGame) && questionContainer.getVisibility() == View.VISIBLE) {
                    savedSeconds = fragment.getRemainingSeconds();
                }

                // The end message carries the current matchId, which is still empty if no match
                // began.
                if (connection != null) {
                    connection.sendEnd(Globals.getInstance().getUserPlayerID(), matchId);
                    connection.closeConnection();
                    connection = null;
                }
            }
        }
        catch (Exception e) {
            // Any exception is logged, so resumeNeeded is still set at the end.
            Globals.logError("ERROR", e);
        }
        resumeNeeded = true;
    }

    /**
     * CommClient calls this once the socket is up, and all UI work is posted to the main thread.
     * It shows the search screen, sends the init message and starts a one-second ticker that gives
     * up when waitSeconds runs out.
     */
    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                questionContainer.setVisibility(View.GONE);
                adView.setEnabled(true);
                waitOpponentLayout.setVisibility(View.VISIBLE);

                // The cups are read before the delayed send, so the init message carries the value
                // current at connect time.
                final int myCups = Globals.getInstance().getDomainStats(domainId).myCups;

                if (connection != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The init message format is
                            // "init:<playerId>#<domainId>#<shortName>:<cups>". It is sent 400 ms
                            // after connecting, unless the connection was closed meanwhile.
                            if (connection != null) connection.send("init:" + Globals.getInstance().getUserPlayerID() + "#" + domainId + "#" + Globals.getInstance().getUserSName() + ":" + myCups);
                        }
                    }, 400);
                }

                // Each second while no match has started, the ticker decrements waitSeconds. From
                // 20, the tick at 20 s reaches 0, disconnects, toasts and schedules finish one
                // second later. The tick at 21 s then sees 0 and stops. gameStarted or stopped end
                // it earlier.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if (stopped) {
                            // Activity was stopped.
                            return;
                        }

                        // Wait for opponents
                        if(waitSeconds > 0 && gameStarted == false){
                            if (!stopped) {
                                if (waitSeconds > 0) {
                                    --waitSeconds;
                                }

                                if (waitSeconds <= 0) {
                                    disconnect();

                                    questionContainer.setVisibility(View.VISIBLE);
                                    waitOpponentLayout.setVisibility(View.GONE);
                                    adView.setEnabled(false);

                                    clearKeepScreenOn();

                                    Toast.makeText(GameActivity.this, getResources().getString(R.string.noOpponent), Toast.LENGTH_LONG).show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 1000);
                                }
                            }
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
                // The screen stays on during the search; this runs after the ticker is posted but
                // before its first tick.
                keepScreenOn();
            }
        });
    }

    /**
     * Draws the question timer as two weighted views inside a layout whose weightSum is max:
     * progressBar gets weight value and progressBarBg gets max minus value. With max 20000 and
     * value 15000 the bar fills three quarters. Values up to 3000 turn the bar red.
     */
    @Override
    public void onProgress(final float value, final float max) {
        // new Handler() binds to the calling thread's Looper, so the drawing is posted to that
        // thread's queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (value < 3000.0f && value > 0.0f) {
                    // The sound plays on the first value strictly between 0 and 3000. At exactly
                    // 3000 the bar turns red but the sound waits for a lower value, and a value of
                    // 0 or of 3000 and above re-arms it.
                    if (alertArmed) {
                        alertArmed = false;
                        onPlaySound(R.raw.time_alert);
                    }
                } else {
                    alertArmed = true;
                }

                if (isDuelGame || isChallengeGame || isFriendGame) {
                    progressLayout.setWeightSum(max);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = value;
                    progressBar.setLayoutParams(layoutParams);

                    // weightBg reads back max, so the background takes the remaining share.
                    float weightBg = progressLayout.getWeightSum();
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.weight = weightBg - value;
                    progressBarBg.setLayoutParams(layoutParams2);

                    if (value <= 3000.0f) {
                        progressBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColorRed));
                    }
                    else {
                        progressBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColor));
                    }
                }
                else if (isGroupGame) {
                    progressLayoutG.setWeightSum(max);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = value;
                    progressBarG.setLayoutParams(layoutParams);

                    float weightBg = progressLayoutG.getWeightSum();
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.weight = weightBg - value;
                    progressBarBgG.setLayoutParams(layoutParams2);

                    if (value <= 3000.0f) {
                        progressBarG.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColorRed));
                    }
                    else {
                        progressBarG.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColor));
                    }
                }
                else if (isOpenGame) {
                    progressLayoutC.setWeightSum(max);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = value;
                    progressBarC.setLayoutParams(layoutParams);

                    float weightBg = progressLayoutC.getWeightSum();
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.weight = weightBg - value;
                    progressBarBgC.setLayoutParams(layoutParams2);

                    if (value <= 3000.0f) {
                        progressBarC.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColorRed));
                    }
                    else {
                        progressBarC.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.progressColor));
                    }
                }
            }
        });
    }

    /**
     * Sends "start:<playerId>:<matchId>#<seconds>" to the opponent; with no connection, as in
     * every mode but "O", nothing is sent.
     */
    @Override
    public void onSecondsLeft(final int seconds) {
        if (connection != null) {
            connection.send("start:" + Globals.getInstance().getUserPlayerID() + ":" + matchId + "#" + seconds);
        }
    }

    /**
     * Reports this player's timed answer as
     * "msg:<playerId>:<matchId>#<questionNumber>:<value>:<optionId>". For example, player p, match
     * m, question 3, value 7 and option 12 give "msg:p:m#3:7:12".
     */
    @Override
    public void onAnswerTimed(int value, int optionId) {
        if (connection != null) {
            connection.send("msg:" + Globals.getInstance().getUserPlayerID() + ":" + matchId + "#" + questionNumber + ":" + value + ":" + optionId);
        }
    }

    /**
     * Runs on the UI thread; when no fragment exists the help message is dropped.
     */
    @Override
    public void onHelp(final CommClient.HelpMessage help) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                if (fragment != null) {
                    fragment.oppHelpId = help.helpID;
                    if (fragment.listener != null)
                        fragment.listener.onPlaySound(R.raw.use_help_partner);
                    // Only help IDs 1 to 4 animate. Other IDs are still stored as oppHelpId, and
                    // the sound still plays.
                    switch (help.helpID) {
                        case 1:
                            fragment.animateHelpFly(false, 1);
                            break;
                        case 2:
                            fragment.animateHelpFly(false, 2);
                            break;
                        case 3:
                            fragment.animateHelpFly(false, 3);
                            break;
                        case 4:
                            fragment.animateHelpFly(false, 4);
                            break;
                    }
                }
            }
        });
    }

    /**
     * An empty roomGUID is ignored. matchId is set on the calling thread before the UI work, so
     * messages sent after this carry the new room.
     */
    @Override
    public void onInit(final CommClient.InitMessage message) {
        if (message.roomGUID.length() > 0) {
            matchId = message.roomGUID;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The opponent's cups go to the open-game header, and a fresh score list
                    // starts for this opponent.
                    rightCupsOppText.setText(Integer.toString(message.partnerCups));
                    opponentPlayerId = message.partnerID;
                    opponentName = message.partnerName;
                    scores = new ArrayList<Globals.ScoreEntry>();

                    prepareOpponentGame(message);
                }
            });
        }
    }

    /**
     * Banner clicks are turned off, then the "G1" request for the domain is sent on a worker
     * thread and its status handled on the UI thread. "ok" starts the countdown, "gems" aborts and
     * leaves, "error" or an empty status shows an error toast over the search screen, and any
     * other status changes nothing.
     */
    private void prepareOpponentGame(final CommClient.InitMessage message) {
        adView.setClickable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The response status alone picks the branch below.
                final Globals.ServerResponse response = Globals.getInstance().sendRequest("G1", domainId, "", 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.status.equals("ok")) {
                            waitOpponentLayout.setVisibility(View.GONE);
                            waitBegin3sLayout.setVisibility(View.VISIBLE);
                            // The opponent's name replaces "{0}" in the localised text.
                            waitBegin3sTopText.setText(getResources().getString(R.string.lblOpponentFound).replace("{0}", message.partnerName));
                            waitTime3s(3, message);
                            return;
                        }
                        if (!response.status.equals("error") && !response.status.equals("")) {
                            // Not enough gems: abort the match and leave
                            if (response.status.equals("gems")) {
                                clearKeepScreenOn();
                                try {
                                    // The end message is sent and the connection closed only when
                                    // the question fragment exists; with no fragment the
                                    // connection stays open until onDestroy closes it.
                                    stopped = true;
                                    QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                                    if (fragment != null) {
                                        fragment.release();
                                        if (connection != null) {
                                            connection.sendEnd(Globals.getInstance().getUserPlayerID(), matchId);
                                            connection.closeConnection();
                                            connection = null;
                                        }
                                    }
                                } catch (Exception exception) {
                                    Globals.logError("ERROR", exception);
                                }
                                finish();
                            }
                        } else {
                            // The error toast leaves the search screen and the connection as they
                            // are.
                            Toast.makeText(GameActivity.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    // Counts down before the opponent game starts, then opens the question fragment
    private void waitTime3s(final int seconds, final CommClient.InitMessage message) {
        // Counts down by scheduling itself through a Handler every second. With 3, the text shows
        // 3 at once, 2 after one second and 1 after two, and the game starts after three.
        if (seconds > 0) {
            String text = getResources().getString(R.string.lblOpponentGameBeginsIn).replace("{0}", Integer.toString(seconds));
            waitBegin3sText.setText(text);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitTime3s(seconds - 1, message);
                }
            }, 1000);
            return;
        }

        try {
            // The countdown layout gives way to the question container before the fragment is
            // added.
            waitBegin3sLayout.setVisibility(View.GONE);
            questionContainer.setVisibility(View.VISIBLE);
            adView.setEnabled(false);
            // Marks the match as started, which stops the opponent-wait ticker.
            gameStarted = true;

            // Match fragments receive matchId instead of the empty id used in "S" and "F".
            final QuestionFragment fragment = QuestionFragment.newInstance(gameType, matchId, (int) domainId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_question_container, fragment).commit();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait until the fragment's view has been created
                    synchronized (fragment.readyLock) {
                        // rootView is checked once, not in a loop. The thread goes on after the
                        // first notify or an interruption, and does not wait at all if the view
                        // already exists.
                        if (fragment.rootView == null) {
                            try {
                                fragment.readyLock.wait();
                            } catch (InterruptedException interruptedexception) {
                                Globals.logError("ERROR", interruptedexception);
                            }
                        }
                    }
                    // The URL is computed on the worker thread. Both avatar views are then loaded
                    // on the UI thread with the default avatar as placeholder and error image, and
                    // the name label is set.
                    fragment.oppAvatarUrl = Globals.getAvatarUrl(message.partnerID);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RequestCreator imagerequest = Picasso.with(fragment.getContext()).load(fragment.oppAvatarUrl);
                            imagerequest.fit();
                            imagerequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(fragment.oppAvatar);
                            imagerequest = Picasso.with(fragment.getContext()).load(fragment.oppAvatarUrl);
                            imagerequest.fit();
                            imagerequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(fragment.oppFlyAvatar);
                            fragment.oppNameText.setText(message.partnerName);
                        }
                    });
                }
            }).start();
            // The fragment's own start (LoadQuestionTask) loads the first question.
        }
        catch (Exception e) {
            Globals.logError("ERROR waitTime3s", e);
        }
    }

    /**
     * Unlike most callbacks here, this one writes the fragment's fields on the calling thread and
     * then wakes the thread waiting on waitLock. Worked case: answers with ids 11, 12, 13 and
     * answerID 13 give selectedAnswerIndex 2, and opponentCorrect takes that option's correct
     * flag.
     */
    @Override
    public void onAnswer(CommClient.AnswerMessage answer) {
        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
        if (fragment != null) {
            fragment.isWaiting = false;
            fragment.opponentSeconds = answer.timeSpent;
            fragment.oppAnswerId = answer.answerID;
            fragment.opponentCorrect = false;

            // The index is the option's position in the answer list. If no option matches the ID,
            // opponentCorrect stays false and selectedAnswerIndex keeps its old value.
            int index = -1;
            for (QuestionJsonParser.Question.Answer option : fragment.questionData.question.answers) {
                index++;
                if (option.id == answer.answerID) {
                    fragment.opponentCorrect = option.correct;
                    fragment.selectedAnswerIndex = index;
                    break;
                }
            }

            // opponentAnswered is set before the notify, so the woken thread sees it; notify wakes
            // one thread waiting on waitLock.
            fragment.opponentAnswered = true;
            // wake the thread waiting for the opponent's answer
            synchronized (fragment.waitLock) {
                fragment.waitLock.notify();
            }
        }
    }

    /**
     * Connection errors are only logged, and the screen is left as it is.
     */
    @Override
    public void onError(Exception e) {
        Globals.logError("ERROR", e);
    }

    @Override
    public void onCategoryPicked(final String category_guid) {
        // Later result screens, continues and group-score submissions use this GUID.
        quizGuid = category_guid;
    }

    /**
     * Shows a joining friend's avatar and score in the FB label pair. The avatar is resized to
     * twice the scaled 15-unit radius, e.g. 30 px at a scale of 1, centred inside, with no
     * placeholder and the default avatar on error.
     */
    @Override
    public void onRoomJoined(String friendId, int score) {
        Globals.getAvatarUrl(friendId);
        String avatarUrl = Globals.getAvatarUrl(friendId);
        int avatarRadius = ScreenUtils.toScaledPxInt(15, getApplicationContext());
        RequestCreator request = Picasso.with(getApplicationContext()).load(avatarUrl);
        int avatarSize = avatarRadius * 2;
        request.resize(avatarSize, avatarSize).centerInside().error(R.drawable.img_avatar).noPlaceholder().into(leftSpFbImage);

        spFbLayout.setVisibility(View.VISIBLE);
        rightSpFbText.setText(Integer.toString(score));
    }

    /**
     * Runs on the UI thread: it toasts, shows the search screen, closes any connection and
     * finishes one second later.
     */
    @Override
    public void onConnectFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameActivity.this, getString(R.string.connectionFailed), Toast.LENGTH_SHORT).show();

                questionContainer.setVisibility(View.GONE);
                adView.setEnabled(true);
                waitOpponentLayout.setVisibility(View.VISIBLE);

                clearKeepScreenOn();
                disconnect();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Shows the special-question panel, a grid of domains from getRandomDomains(domainId) from
     * which the player picks the domain of the next question. Text 2 gets questionNumber and text
     * 3 gets the coins. isCorrectAnswer true comes from onCoinsUsed and hides the question; false
     * comes from the resume paths after a continue or an ad and hides the wrong panel.
     */
    private void showSpecialQuestion(boolean isCorrectAnswer, int coins) {
        specialText3.setText(getResources().getString(R.string.specialAnswerPart3).replace("{0}", Integer.toString(coins)));
        specialText2.setText(getResources().getString(R.string.specialAnswerPart2).replace("{0}", Integer.toString(questionNumber)));

        final ScoreAdapter adapter = new ScoreAdapter(getApplicationContext(), Globals.getInstance().dbAdapter.getRandomDomains(domainId), false);
        domainsGrid.setAdapter(adapter);
        domainsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked domain's id replaces the 0L used by normal next-question loads.
                long selectedDomainId = adapter.getDomain(position).id;

                QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                if (fragment != null) {
                    fragment.loadQuestion(selectedDomainId);
                }

                specialPanel.setVisibility(View.GONE);
                specialPanel.setVisibility(View.GONE);
                questionContainer.setVisibility(View.VISIBLE);

                adView.setEnabled(false);

            }
        });
        domainsGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MOVE is consumed, so the grid does not scroll, while down and up events
                // still reach it and item taps keep working.
                if(event.getAction()== MotionEvent.ACTION_MOVE)
                    return true;
                else
                    return false;
            }
        });

        // Coming from a correct answer the question view is still up, so it is hidden here; on the
        // wrong-answer path onRoundEnd has already hidden it.
        if (isCorrectAnswer) {
            questionContainer.setVisibility(View.GONE);
            specialPanel.setVisibility(View.VISIBLE);
            adView.setEnabled(true);

            specialText1.setText(getResources().getString(R.string.correctAnswerPart1));
        }
        else {
            wrongPanel.setVisibility(View.GONE);
            specialPanel.setVisibility(View.VISIBLE);

            specialText1.setText(getResources().getString(R.string.wrongAnswerPart1));
        }
    }

    /**
     * Sends "help:<playerId>:<matchId>#<helpType>" when a match connection exists.
     */
    @Override
    public void onHelpChosen(int helpType) {
        if (connection != null) {
            connection.send("help:" + Globals.getInstance().getUserPlayerID() + ":" + matchId + "#" + helpType);
        }
    }

    /**
     * The fragment calls this when the match ends, and it acts only while a connection is live, as
     * in "O" games. The end message goes out at once and the socket is closed 2000 ms later.
     * ResultActivity gets the match id as quizGUID, plus the opponent's id, name and serialized
     * scores.
     */
    @Override
    public void onPaused() {
        if (connection != null) {
            connection.sendEnd(Globals.getInstance().getUserPlayerID(), matchId);

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    try {
                        if (connection != null) {
                            connection.closeConnection();
                            connection = null;
                        }
                    }
                    catch (Exception e) {
                        Globals.logError("ERROR", e);
                    }
                }
            }, 2000);

            // The question view is restored and the banner disabled just before the activity
            // finishes.
            questionContainer.setVisibility(View.VISIBLE);
            adView.setEnabled(false);

            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("gameType", gameType);
            intent.putExtra("quizGUID", matchId);
            intent.putExtra("domainID", domainId);
            intent.putExtra("oppPlayerID", opponentPlayerId);
            intent.putExtra("oppName", opponentName);

            String text = "";
            // Each entry's toString is followed by "/", so entries "5" and "3" give "5/3/", and an
            // empty list gives "".
            for(Globals.ScoreEntry score : scores) {
                text += score.toString() + "/";
            }
            intent.putExtra("oppScore", text);

            clearKeepScreenOn();
            startActivity(intent);
            finish();
        }
    }

    /**
     * Both branches write the same label, showing the score on the XP label of the standard
     * header.
     */
    @Override
    public void onScoreChanged(int score) {
        if (isDuelGame || isFriendGame) {
            rightSpXpText.setText(Integer.toString(score));
        }
        else if (isChallengeGame) {
            rightSpXpText.setText(Integer.toString(score));
        }
    }

    /**
     * Returns from any result panel to the question view.
     */
    @Override
    public void onGameReset() {
        questionContainer.setVisibility(View.VISIBLE);
        correctPanel.setVisibility(View.GONE);
        wrongPanel.setVisibility(View.GONE);
        adView.setEnabled(false);
    }

    /**
     * Updates the coin label of the current header. In the standard-header modes it also shows the
     * paid continue button and hides the free one.
     */
    @Override
    public void onCoinsUpdated(int coins) {
        if (isDuelGame || isFriendGame || isChallengeGame) {
            coinsText.setText(Integer.toString(coins));

            continueQuizPayLayout.setVisibility(View.VISIBLE);
            continueQuizLayout.setVisibility(View.GONE);
        } else if (isGroupGame) {
            coinsTextG.setText(Integer.toString(coins));
        } else if (isOpenGame) {
            coinsTextC.setText(Integer.toString(coins));
        }
    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. It releases the
     * fragment, shows a final correct panel and sets lastQuestion, so the next button then ends
     * the quiz.
     */
    @Override
    public void onQuizEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                if (fragment != null) {
                    fragment.release();
                }

                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setVisibility(View.INVISIBLE);
                nextQuestionButton.setText(R.string.btnFinishQuiz_Text);
                correctText2.setText(R.string.lastQuestion);
                correctText1.setText(R.string.correctAnswerPart1NoMore);

                lastQuestion = true;
            }
        });
    }

    @Override
    public void onCoinsUsed(final int coins) {
        // The value passed in is kept in roundCoins; resume paths pass it back to
        // showSpecialQuestion.
        roundCoins = coins;

        // Duel: the last question shows the final panel, and a next question number that is a
        // multiple of five opens the special picker (questionNumber 9 gives 10). Any other
        // question shows the coins won and the question number reached.
        if (isDuelGame) {
            if (lastQuestion) {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setVisibility(View.INVISIBLE);
                nextQuestionButton.setText(R.string.btnFinishQuiz_Text);
                correctText2.setText(R.string.lastQuestion);
            } else if ((questionNumber + 1) % 5 == 0) {
                showSpecialQuestion(true, coins);
            } else {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setText(getResources().getString(R.string.correctAnswerPart3).replace("{0}", Integer.toString(coins)));
                // The placeholders take the coins won and questionNumber; coins 15 at question 3
                // fill in "15" and "3".
                correctText2.setText(getResources().getString(R.string.correctAnswerPart2).replace("{0}", Integer.toString(questionNumber)));
            }
        }
        else if (isOpenGame) {
            if (lastQuestion) {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setVisibility(View.INVISIBLE);
                nextQuestionButton.setText(R.string.btnFinishQuiz_Text);
                correctText2.setText(R.string.lastQuestion);
            } else {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setText(getResources().getString(R.string.correctAnswerPart3).replace("{0}", Integer.toString(coins)));
                correctText2.setText(getResources().getString(R.string.correctAnswerPart2).replace("{0}", Integer.toString(questionNumber)));
            }
        }
        else if (isFriendGame) {
            // Friend games show no coin text; only the button label changes on the last question.
            questionContainer.setVisibility(View.GONE);
            correctPanel.setVisibility(View.VISIBLE);
            adView.setEnabled(true);

            correctText2G.setText(getResources().getString(R.string.correctAnswerPart2).replace("{0}", Integer.toString(questionNumber)));
            if (!lastQuestion) {
                nextQuestionButtonG.setText(getResources().getString(R.string.btnNextQuestion_Text));
            }
            else {
                nextQuestionButtonG.setText(getResources().getString(R.string.btnNextQuestion_TextFinal));
            }

        }
        else if (isGroupGame) {
            questionContainer.setVisibility(View.GONE);
            correctPanel.setVisibility(View.VISIBLE);
            adView.setEnabled(true);

            correctText2G.setText(getResources().getString(R.string.correctAnswerPart2G).replace("{0}", Integer.toString(questionNumber)));
            // Group games end at question 20: the button reads final and the score is submitted on
            // a worker thread, just as onRoundEnd does for a wrong answer.
            if (questionNumber < 20) {
                nextQuestionButtonG.setText(getResources().getString(R.string.btnNextQuestion_Text));
            } else {
                nextQuestionButtonG.setText(getResources().getString(R.string.btnNextQuestion_TextFinal));

                // Submit score
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Globals.getInstance().submitGroupScore(gameType, quizGuid);
                    }
                }).start();
            }
        }
        else if (isChallengeGame) {
            if (lastQuestion) {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setVisibility(View.INVISIBLE);
                nextQuestionButton.setText(R.string.btnFinishQuiz_Text);
                correctText2.setText(R.string.lastQuestion);
            } else {
                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setText(getResources().getString(R.string.correctAnswerPart3).replace("{0}", Integer.toString(coins)));
                correctText2.setText(getResources().getString(R.string.correctAnswerPart2).replace("{0}", Integer.toString(questionNumber)));
            }
        }
    }

    /**
     * The seconds left overwrite the PB label, which the stats thread first filled with oppCups.
     */
    @Override
    public void onSecondsUpdated(int secondsLeft) {
        if (isDuelGame || isFriendGame || isChallengeGame) {
            rightSpPbText.setText(Integer.toString(secondsLeft));
        }
    }

    /**
     * Shows the same final panel as onQuizEnded but with the error title; the fragment calls it
     * when a question cannot be loaded.
     */
    @Override
    public void onLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                if (fragment != null) {
                    fragment.release();
                }

                questionContainer.setVisibility(View.GONE);
                correctPanel.setVisibility(View.VISIBLE);
                adView.setEnabled(true);

                correctText3.setVisibility(View.INVISIBLE);
                nextQuestionButton.setText(R.string.btnFinishQuiz_Text);
                correctText2.setText(R.string.lastQuestion);
                correctText1.setText(R.string.correctAnswerPart1Error);

                lastQuestion = true;
            }
        });
    }

    /**
     * Handles a wrong answer by showing the wrong panel at once. In "S", "O" and "C" it then
     * chooses free or paid continue from a balance fetched on a worker thread. With no free
     * continues, a cost of 40 and 25 coins, the pay button offers to buy and shows 15; with 50
     * coins it shows 40. On the last question the continue and video buttons are disabled.
     */
    @Override
    public void onRoundEnd(final int coins) {

        roundCoins = coins;

        questionContainer.setVisibility(View.GONE);
        wrongPanel.setVisibility(View.VISIBLE);
        adView.setEnabled(true);

        if (isDuelGame || isOpenGame || isChallengeGame) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (balance.freeContinues > 0) {
                                continueQuizLayout.setVisibility(View.VISIBLE);
                                continueQuizPayLayout.setVisibility(View.GONE);
                            }
                            else {
                                continueQuizLayout.setVisibility(View.GONE);
                                continueQuizPayLayout.setVisibility(View.VISIBLE);

                                if (balance.coins < continueCoinCost) {
                                    continueQuizPayText.setText(R.string.btnContinueQuizPay_Text_Buy);
                                    coinsPayText.setText(Integer.toString(continueCoinCost - balance.coins));
                                }
                                else {
                                    continueQuizPayText.setText(R.string.btnContinueQuizPay_Text);
                                    coinsPayText.setText(Integer.toString(continueCoinCost));
                                }
                            }

                            if (lastQuestion) {
                                wrongAnswerText3.setVisibility(View.INVISIBLE);
                                wrongAnswerText2.setText(getString(R.string.lastQuestion));
                                continueQuizLayout.setEnabled(false);
                                continueQuizPayLayout.setEnabled(false);
                                videoAdsButton.setEnabled(false);
                            }
                        }
                    });
                }
            }).start();

            // Set right away on the UI thread, before the balance thread finishes.
            wrongAnswerText3.setText(getResources().getString(R.string.wrongAnswerPart3).replace("{0}", Integer.toString(coins)));
        } else if (isGroupGame) {
            // Group and friend modes only relabel the next button; group mode at question 20 also
            // submits the score, as onCoinsUsed does.
            wrongText2G.setText(getResources().getString(R.string.correctAnswerPart2G).replace("{0}", Integer.toString(questionNumber)));
            if (questionNumber < 20) {
                nextWrongButtonG.setText(getResources().getString(R.string.btnNextQuestion_Text));
            } else {
                nextWrongButtonG.setText(getResources().getString(R.string.btnNextQuestion_TextFinal));

                // Submit score
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Globals.getInstance().submitGroupScore(gameType, quizGuid);
                    }
                }).start();
            }
        }
        else if (isFriendGame) {
            wrongText2G.setText(getResources().getString(R.string.correctAnswerPart2).replace("{0}", Integer.toString(questionNumber)));
            if (!lastQuestion) {
                nextWrongButtonG.setText(getResources().getString(R.string.btnNextQuestion_Text));
            }
            else {
                nextWrongButtonG.setText(getResources().getString(R.string.btnNextQuestion_TextFinal));
            }
        }
    }

    /**
     * Resets the fragment on the UI thread when the opponent disconnects; any exception is logged
     * and the screen stays as it is.
     */
    @Override
    public void onDisconnected() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
                    if (fragment != null) {
                        fragment.reset();
                    }

                } catch (Exception e) {

                    Globals.logError("ERROR onOpponentDisconnected", e);
                }
            }
        });
    }

    /**
     * Resets the fragment on the calling thread, unlike onDisconnected, which posts to the UI
     * thread.
     */
    @Override
    public void onEnd() {

        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_question_container);
        if (fragment != null) {
            fragment.reset();
        }
    }

    /**
     * The parameter shadows the field; lastQuestion comes from the reported values, so 10 of 10
     * gives true and 9 of 10 false, while only onQuestionLoaded sets the field.
     */
    @Override
    public void onQuestionShown(int questionNumber, int totalQuestions) {

        lastQuestion = questionNumber >= totalQuestions;
    }

    @Override
    public void onQuestionLoaded(int number) {

        questionNumber = number;
    }

    /**
     * Plays one sound on a new MediaPlayer when sound is on, and the player releases itself on
     * completion. The error listener returns false, which makes MediaPlayer call the completion
     * listener, so the player is released on error too. If create fails it returns null, and the
     * resulting exception is logged.
     */
    @Override
    public void onPlaySound(int soundId)
    {
        try {
            if (Globals.getInstance().isSoundOn()) {
                MediaPlayer mediaPlayer = MediaPlayer.create(GameActivity.this, soundId);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                mediaPlayer.start();
            }
        }
        catch (Exception ex) {
            Globals.logError("Media error", ex);
        }
    }

    /**
     * Logs a SELECT_CONTENT analytics event for the chosen domain: the id as an int string (42
     * gives "42"), the domain name, category "play_domain", and gameType as the content type.
     */
    private void logSelectContent(String domainName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString((int)domainId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, domainName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "play_domain");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, gameType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
