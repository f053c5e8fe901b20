package com.talrelin.intrebari.cultura.generala;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.AnswerButton;
import com.talrelin.view.CircleProgress;
import com.talrelin.view.HelpButtonNew;
import com.talrelin.view.RoundedImageView;
import com.talrelin.view.TextInCircleView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

/**
 * Fragment that shows the questions, the answers and the help buttons
 * for the single, friendly, group, category and duel games.
 * <p/>
 * All activities that use this fragment must
 * implement the {@link QuestionGameListener} interface
 */
public final class QuestionFragment extends Fragment
        implements AnswerButton.AnswerListener, HelpButtonNew.HelpButtonListener {
    /**
     * The label that flies from a help button to its slot in the used-helps row; showHelpText
     * measures its flight from this label's own screen position. Only the solo layout assigns it,
     * together with flyLayout, the container made visible before the flight.
     */
    TextView helpsUsedLabel0;
    RelativeLayout flyLayout;
    /**
     * Used-help labels 1 to 4 of the solo layout, filled in order by showHelpText; group games
     * hide them again before each new question.
     */
    private TextView helpsUsedLabel1;
    private TextView helpsUsedLabel2;
    private TextView helpsUsedLabel3;
    private TextView helpsUsedLabel4;
    private LinearLayout helpsUsedLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout helpButtonsLayout;
    private RelativeLayout quizLayout;
    private RelativeLayout quizCoopLayout;
    private RelativeLayout flyContainer;
    private RelativeLayout oppHelpButtonsLayout;
    /**
     * Duel-only avatar copies that fly onto the answers: the first and second of the user's picks,
     * then the opponent's pick. They stay null in the solo layout.
     */
    RoundedImageView meFlyAvatar1;
    RoundedImageView meFlyAvatar2;
    RoundedImageView oppFlyAvatar;
    private RelativeLayout oppFlyLayout;
    private ImageView helpFlyImage;
    private RelativeLayout meLayout;
    private RoundedImageView meAvatar;
    private TextView meNameText;
    /**
     * Top-bar help icons of the user in a duel, and below them the opponent's; all are dimmed to
     * 0.3 alpha in onCreateView and raised to 1 when the flying help icon lands.
     */
    private ImageView meHelpImage1;
    private ImageView meHelpImage2;
    private ImageView meHelpImage3;
    private ImageView meHelpImage4;
    private RelativeLayout questionNrLayout;
    private RelativeLayout oppLayout;
    RoundedImageView oppAvatar;
    TextView oppNameText;
    private RelativeLayout waitLayout;
    private View waitView;
    /**
     * Found and sized only in the solo layout and hidden at the end of onCreateView; the duel
     * layout leaves them null.
     */
    TextInCircleView circleMe1;
    TextInCircleView circleMe2;
    TextInCircleView circleZero;
    TextInCircleView circleOpp1;
    TextInCircleView circleOpp2;
    // Constants
    private final int secondMillis = 1000;
    private final int halfSecondMillis = 500;
    /**
     * The countdown adds twoSecondsMillis / 20, that is 100 ms, to every run, and
     * onCountdownFinished uses twoSecondsMillis / secondMillis = 2 as its bonus in seconds.
     */
    private final int twoSecondsMillis = 2 * secondMillis;
    private final int fiveSecondsMillis = 5 * secondMillis;
    /**
     * Delay between starting ShowCorrectAnswerTask in launchResultTask and running
     * ShowButtonsTask.
     */
    private final int resultDelayMillis = 2000;
    private final int doubleFactor = 2;
    /**
     * shortDelayMillis (150 ms) comes before a duel answer is sent; mediumDelayMillis (1500 ms)
     * comes before a solo answer is revealed.
     */
    private final int shortDelayMillis = 150;
    private final int mediumDelayMillis = 1500;
    private final int defaultTimeSeconds = 10;
    /**
     * Prefix for question image requests; setupQuestionLayout appends the image name and a fixed
     * extension.
     */
    private final String cacheUrl = "http://ws.trivia.example/cache/";
    /**
     * Divides an elapsed System.nanoTime span into tenths of a second, since one second is
     * 1,000,000,000 ns: 3,460,000,000 ns / 100,000,000 = 34.6, which roundHalfUp turns into 35.
     */
    private final float nanoScale = 100000000F;
    private final int maxRetries = 5;
    private final int loadDelayMillis = 2000;
    /**
     * The question count stored in questionLimit for group games.
     */
    private final int groupQuestionLimit = 20;
    private final int quizMarginDp = 25;
    /**
     * Maps an answer index 0 to 3 to the letter handed to the server tasks; index 2 becomes "c".
     */
    private static final String[] answerLetters = {"a", "b", "c", "d"};
    FragmentActivity activity;
    /**
     * Set in onAttach to the host activity and cleared by onDetach and release; calls through it
     * are null-checked, so events after detaching are dropped.
     */
    QuestionGameListener listener;
    /**
     * Upper-cased in onCreate; its single letter picks one of the mode flags below and is also
     * passed to getQuestion.
     */
    String quizType;
    int domainId;
    String roomGuid;
    /**
     * Quiz id from the arguments, empty when the short newInstance was used; group and category
     * games request questions with it, and every help request sends it.
     */
    String quizGuid;
    /**
     * Number of the question on screen; loadNextQuestionInternal asks for questionNumber + 1 and
     * then replaces this with the number the server returns.
     */
    int questionNumber;
    /**
     * Filled from coinBalance.questionCount by the balance fetch in onCreateView and passed on to
     * updateNearbyQuestion.
     */
    int totalQuestions;
    String roomCode;
    int questionHelpCount;
    /**
     * Set together in onCreate from quizType, so at most one is true; solo paths test the four
     * non-duel flags together and duel paths test isDuel.
     */
    boolean isSingle = false;
    boolean isFriendly = false;
    boolean isDuel = false;
    boolean isGroup = false;
    boolean isCategory = false;
    View rootView;
    // Elements that remain on the same position on layout change (Common)
    RelativeLayout questionPanel;
    CircleProgress questionProgress;
    RelativeLayout answersPanel;
    ImageView questionImage;
    TextView questionText;
    TextView questionTextDown;
    TableRow answerRow1;
    AnswerButton answerButton1;
    TableRow answerRow2;
    AnswerButton answerButton2;
    TableRow answerRow3;
    AnswerButton answerButton3;
    TableRow answerRow4;
    AnswerButton answerButton4;
    /**
     * Shown while a question loads; setupQuestionLayout hides it again.
     */
    ProgressBar waitProgress;
    /**
     * Help buttons with ids btnH1 to btnH4; their number 1 to 4 matches the help codes H1 to H4
     * sent to the server and the icons in the duel top bar.
     */
    private HelpButtonNew helpButton1;
    private HelpButtonNew helpButton2;
    private HelpButtonNew helpButton3;
    private HelpButtonNew helpButton4;
    TextView meScoreText;
    TextView meCurrentScoreText;
    TextView oppScoreText;
    TextView oppCurrentScoreText;
    private ImageView oppHelpImage1;
    private ImageView oppHelpImage2;
    private ImageView oppHelpImage3;
    private ImageView oppHelpImage4;
    // Common members: top bar display and question/answer logic
    AnswerButton[] answerButtons;
    /**
     * The list of used help text views
     */
    TextView[] helpsUsedLabels;
    /**
     * Set to -1 by reset, together with the other opponent fields.
     */
    int oppAnswerId;
    /**
     * questionPoints comes from question.xp of each loaded question and is added to totalScore on
     * a correct answer; questionXp holds question.nextXp.
     */
    int questionPoints;
    int questionXp;
    int answerCount;
    int extraCounter;
    /**
     * Server id of the first picked answer, -1 before any pick; the duel opponent learns it
     * through onAnswerTimed.
     */
    int selectedAnswerId;
    int oppTotalScore;
    /**
     * Time from startNanos to the pick or timeout in tenths of a second (see nanoScale), not whole
     * seconds; the result-state methods compare it with opponentSeconds.
     */
    int answerSeconds;
    int opponentSeconds;
    /**
     * Opponent answer state read by getResultState and getOpponentResultState; reset clears
     * opponentAnswered.
     */
    boolean opponentAnswered;
    boolean opponentCorrect;
    /**
     * Letter of the first pick, empty when nothing was picked; secondLetter holds the second pick
     * allowed by help 2.
     */
    String selectedLetter;
    String secondLetter;
    /**
     * When two picks are allowed it is true if either pick is correct.
     */
    boolean lastAnswerCorrect;
    /**
     * The number of helps used for the current question
     */
    private int helpsUsedCount;
    /**
     * Cleared before each load by startLoadTask and loadNextQuestionInternal.
     */
    int hintCount;
    /**
     * The index of the selected help (1-4)
     */
    int selectedHelpId;
    /**
     * The number of coins
     */
    int coins;
    /**
     * Set by the second help: the user may select a second answer
     */
    boolean secondChance;
    /**
     * The number of answers selected for the current question
     */
    int selectionCount;
    /**
     * The start time of the question
     */
    Long startNanos = 0L;
    /**
     * A new CountDownTimer is built by every startCountdown; startTimer and startQuestionTimer
     * cancel the previous one first, because an uncancelled timer keeps ticking and can still fire
     * onFinish.
     */
    CountDownTimer timer;
    /**
     * Response of the latest getQuestion call. Its guid is reused for the next request in single,
     * duel and friendly games, and its answers list is indexed in the same order as answerButtons.
     */
    Globals.QuestionResponse questionData;
    /**
     * Sum of questionPoints over correct solo answers in this fragment, reported through
     * onScoreChanged.
     */
    private int totalScore;
    /**
     * Set by loadQuestion; when non-zero it is sent to getQuestion in place of domainId in single,
     * duel and friendly games.
     */
    private long forcedQuizId;
    /**
     * Keeps track of loading a question retries to prevent an infinite loop
     */
    int retryCount;
    /**
     * Opponent round score and help number; reset sets the score to 0.
     */
    int oppRoundScore;
    int oppHelpId;
    /**
     * Replaced in onCreateView: 99 for single, friendly and category games, 10 for duels, 20 for
     * group games; any other mode keeps 100.
     */
    int questionLimit = 100;
    /**
     * Used to indicate if the current mode is online duel (2 users)
     */
    boolean isOnlineOpponent;
    /**
     * Reset to -1 for each question by setupQuestionLayout.
     */
    int selectedAnswerIndex = -1;
    String oppAvatarUrl = "";
    /**
     * remaining seconds on question
     */
    int remainingSeconds;
    /**
     * the time allowed to answer the current question (seconds)
     */
    int answerTime;
    /**
     * indicates that the timer is ticking
     */
    private boolean isTicking;
    /**
     * Set by getRemainingSeconds and cleared by each startCountdown; while set,
     * onCountdownFinished neither re-enables the buttons nor restarts the timer.
     */
    boolean timerStopped;
    /**
     * When set, ShowAnswersTask leaves a running timer alone and only resets startNanos (not set
     * anywhere yet)
     */
    boolean timeRequested;
    /**
     * Set to false by both newInstance variants.
     */
    boolean isLoading;
    /**
     * Keeps the wait animation looping
     */
    boolean isWaiting = true;
    // Lock notified when the opponent state is reset
    Object waitLock = new Object();
    // Lock notified when the views are ready
    Object readyLock = new Object();
    // Set when the fragment is released (no more events are handled)
    boolean isReleased;

    /**
     * listener interface for sending interim results to activity
     */
    public interface QuestionGameListener {
        /**
         * Receives the remaining and the total milliseconds from reportProgress; loadQuestion
         * sends (0, 1) and a freshly loaded question sends (10000, 10000) before its timer starts.
         */
        void onProgress(float itemProgress, float itemDelay);

        void onSecondsLeft(int seconds);

        /**
         * Gets answerSeconds in tenths of a second and the chosen answer id, or -1 when the timer
         * ran out; it is called only while isOnlineOpponent is set.
         */
        void onAnswerTimed(int seconds, int answerId);

        void onCategoryPicked(String categoryName);

        void onRoomJoined(String name, int type);

        void onCoinsUsed(int coinsUsed);

        /**
         * Called from the loading worker thread with the question number and the server's total,
         * not on the UI thread.
         */
        void onQuestionShown(int questionNr, int questionsNo);

        void onRoundEnd(int id);

        /**
         * Duel help number 1 to 4 chosen by this user, sent before the icon starts to fly.
         */
        void onHelpChosen(int helpId);

        void onPaused();

        /**
         * Receives the running totalScore after each correct solo answer.
         */
        void onScoreChanged(int score);

        void onGameReset();

        /**
         * Receives the user's coin count each time applyCoinBalance runs with a listener attached.
         */
        void onCoinsUpdated(int coins);

        /**
         * Called from the loading worker thread when the server answers with status end.
         */
        void onQuizEnded();

        /**
         * Receives coinBalance.questionCount from applyCoinBalance.
         */
        void onSecondsUpdated(int id);

        /**
         * Called on the main thread once the retry limit in loadNextQuestionInternal is passed.
         */
        void onLoadFailed();

        /**
         * Called on the UI thread after setupQuestionLayout has laid out the new question.
         */
        void onQuestionLoaded(int questionNr);

        /**
         * Receives a raw resource id; onHelpButtonClick calls it from a separate new thread, so it
         * may arrive off the UI thread.
         */
        void onPlaySound(int clip);
    }

    /**
     * Builds a fragment with an empty quiz id and question number 0, so a group or category game
     * started this way asks for question 1 with an empty quiz id. The values travel in the
     * arguments bundle that onCreate reads; isLoading is only a field of this instance.
     */
    public static QuestionFragment newInstance(String quizType, String roomGuid, int domainId) {
        QuestionFragment fragment = new QuestionFragment();

        Bundle quizBundle = new Bundle();
        quizBundle.putString("quizType", quizType);
        quizBundle.putString("roomGUID", roomGuid);
        quizBundle.putInt("domainID", domainId);
        quizBundle.putString("quizGUID", "");
        quizBundle.putInt("qNr", 0);
        fragment.setArguments(quizBundle);
        fragment.isLoading = false;
        return fragment;
    }

    /**
     * Same as the first variant but for a known quiz; loadNextQuestionInternal then asks for
     * questionNr + 1.
     */
    public static QuestionFragment newInstance(String quizType, String roomGuid, int domainId, String quizGuid, int questionNr) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle quizBundle = new Bundle();
        quizBundle.putString("quizType", quizType);
        quizBundle.putString("roomGUID", roomGuid);
        quizBundle.putInt("domainID", domainId);
        quizBundle.putString("quizGUID", quizGuid);
        quizBundle.putInt("qNr", questionNr);
        fragment.setArguments(quizBundle);
        fragment.isLoading = false;
        return fragment;
    }

    /**
     * Result state of the answer: 1 = correct in the single modes,
     * 5 = correct in duel, 4 = correct in duel but slower than the opponent, 0 = otherwise
     */
    int getResultState() {
        // Example: in an online duel where both answered correctly, the opponent in 32 tenths and
        // this user in 45, the result is 4; if this user was faster or the opponent has not
        // answered, it is 5. A wrong duel answer, or no mode flag set, gives 0.
        if (isSingle || isGroup || isCategory || isFriendly) {
            return lastAnswerCorrect ? 1 : 0;
        }
        if (isDuel) {
            if (!isOnlineOpponent && lastAnswerCorrect) {
                return 5;
            }
            if (isOnlineOpponent && lastAnswerCorrect) {
                if (opponentAnswered && opponentSeconds < answerSeconds) {
                    return 4;
                }
                return 5;
            }
        }
        return 0;
    }

    /**
     * Result state of the opponent answer in an online duel
     */
    int getOpponentResultState() {
        // Mirror of getResultState from the opponent's side. Both checks need a strictly smaller
        // time, so equal times give 5 to both players. Outside online duels the result is 0.
        if (isOnlineOpponent && opponentAnswered && opponentCorrect) {
            if (lastAnswerCorrect && answerSeconds < opponentSeconds) {
                return 4;
            }
            return 5;
        }
        return 0;
    }

    /**
     * Updates the current float value (used for progress)
     */
    void reportProgress(float remainingMillis, float totalMillis) {
        // Drops the update once onDetach or release has cleared the listener.
        if (listener != null) {
            listener.onProgress(remainingMillis, totalMillis);
        }
    }

    /**
     * Animates the wait object
     */
    private void pulseWaitView(final int size, final int duration) {
        // Loops a grow-then-shrink pulse on waitView: a 0-to-1 scale around the pixel pivot (size
        // / 2, size / 2), then a 1-to-0 scale started from its end callback, then a new call for
        // the next pulse. isWaiting is read before each half, so clearing it lets the current half
        // finish and leaves the view disabled instead of starting another. The follow-up call with
        // duration 1 then ends at once, because isWaiting is still false: it enables the view and
        // disables it again without animating.
        waitView.setEnabled(true);
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, size / 2, size / 2);
        scale.setDuration(duration);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                waitView.setEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, size / 2, size / 2);
                scale.setDuration(duration);
                scale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Loop animation
                        if (isWaiting) {
                            pulseWaitView(size, duration);
                        } else {
                            waitView.setEnabled(false);
                            pulseWaitView(size, 1);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                if (isWaiting) {
                    waitView.startAnimation(scale);
                } else {
                    waitView.setEnabled(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (isWaiting) {
            waitView.startAnimation(scale);
        } else {
            waitView.setEnabled(false);
        }
    }

    /**
     * Helper method to set the margins for any supported layout params
     */
    private static void setMargins(View view, int left, int top, int right, int bottom) {
        // Changes the margins on the view's existing params object, so the view must already carry
        // its parent's params; it is used on freshly inflated views in onCreateView.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
    }

    /**
     * Valid only after onCreateView has assigned rootView.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Helper method to update the current question info
     */
    void updateNearbyQuestion(final int questionIndex, final int questionCount, final int hintCount) {
        // Called from the loading worker thread, so the view update is handed to the UI thread;
        // the updater's constructor takes the hint count before the question count.
        if (activity == null) {
            return;
        }

        // Do any UI-related work in the activity thread context
        activity.runOnUiThread(new NearbyQuestionUpdater(this, questionIndex, hintCount, questionCount));
    }

    /**
     * Shows the text attached to the help button in the used helps area, or flies the help in duels
     */
    private void showHelpText(final int count, HelpButtonNew button) {
        // count is helpsUsedCount after its increment, so it runs from 1 to 4 and picks label
        // count - 1; the solo branch needs helpsUsedLabels, which only the solo layout creates.
        // The duel branch maps the button id to help 1 to 4 (0 for any other id), tells the host
        // and leaves the visual effect to animateHelpFly.
        int help = 0;
        if (isSingle || isGroup || isCategory || isFriendly) {
            helpsUsedLabels[count - 1].setText(button.getButtonText());

            // Set fly animation start & end positions.
            int[] firstPosition = new int[2];
            helpsUsedLabel0.getLocationOnScreen(firstPosition);

            // Set fly animation start position based on button clicked
            int[] startPosition = new int[2];
            button.getLocationOnScreen(startPosition);

            // Set fly animation end position based on the new help label (shown in help area)
            int[] endPosition = new int[2];
            helpsUsedLabels[count - 1].getLocationOnScreen(endPosition);

            // TranslateAnimation offsets are relative to the flying label's own position, so each
            // screen point is shifted by firstPosition. Example: label 0 at (100, 800), the button
            // at (40, 900) and the target label at (200, 50) give a flight from (-60, 100) to
            // (100, -750).
            TranslateAnimation helpTransAnimation = new TranslateAnimation(startPosition[0] - firstPosition[0], endPosition[0] - firstPosition[0], startPosition[1] - firstPosition[1], endPosition[1] - firstPosition[1]);
            helpTransAnimation.setDuration(300L);
            // Without fillAfter the label snaps back when the 300 ms flight ends;
            // AnswerAnimationListener receives the target label index and the button for the end
            // of the flight.
            helpTransAnimation.setFillAfter(false);
            helpTransAnimation.setAnimationListener(new AnswerAnimationListener(this, count - 1, button));

            flyLayout.setVisibility(View.VISIBLE);
            helpsUsedLabel0.startAnimation(helpTransAnimation);
        } else if (isDuel) {
            switch (button.getId()) {
                case R.id.btnH1:
                    help = 1;
                    break;
                case R.id.btnH2:
                    help = 2;
                    break;
                case R.id.btnH3:
                    help = 3;
                    break;
                case R.id.btnH4:
                    help = 4;
                    break;
            }

            if (listener != null) {
                listener.onHelpChosen(help);
            }

            selectedHelpId = help;
            animateHelpFly(true, help);
        }
    }

    /**
     * Shows the free help counts or the help prices and disables the helps the user can't pay for
     */
    private void applyCoinBalance(Globals.UserStatus userStatus, Globals.CoinBalance coinBalance) {
        // Handles each of the four helps the same way: a positive free count is shown with free
        // styling, otherwise the price comes from the local event table under codes H1 to H4.
        // Prices are stored as negative coin amounts and negated for display, so event.coins = -30
        // shows 30, and a missing event gives -(-1) = 1. A help priced above the user's coins is
        // disabled here, but none is enabled here; enabling stays with setHelpsEnabled(true),
        // which calls this afterwards.
        int coinCost;
        if (userStatus.freeHelp1 > 0) {
            helpButton1.setButtonFree(true);
            helpButton1.setImageText(Integer.toString(userStatus.freeHelp1));
        } else {
            helpButton1.setButtonFree(false);
            DbAdapter.EventRecord event = Globals.getInstance().dbAdapter.findEvent("H1");
            coinCost = -(event != null ? event.coins : -1);
            helpButton1.setImageText(Integer.toString(coinCost));
            if (coinCost > userStatus.coins) {
                helpButton1.setEnabled(false);
            }
        }
        if (userStatus.freeHelp2 > 0) {
            helpButton2.setButtonFree(true);
            helpButton2.setImageText(Integer.toString(userStatus.freeHelp2));
        } else {
            helpButton2.setButtonFree(false);
            DbAdapter.EventRecord event = Globals.getInstance().dbAdapter.findEvent("H2");
            coinCost = -(event != null ? event.coins : -1);
            helpButton2.setImageText(Integer.toString(coinCost));
            if (coinCost > userStatus.coins) {
                helpButton2.setEnabled(false);
            }
        }
        if (userStatus.freeHelp3 > 0) {
            helpButton3.setButtonFree(true);
            helpButton3.setImageText(Integer.toString(userStatus.freeHelp3));
        } else {
            helpButton3.setButtonFree(false);
            DbAdapter.EventRecord event = Globals.getInstance().dbAdapter.findEvent("H3");
            coinCost = -(event != null ? event.coins : -1);
            helpButton3.setImageText(Integer.toString(coinCost));
            if (coinCost > userStatus.coins) {
                helpButton3.setEnabled(false);
            }
        }
        if (userStatus.freeHelp4 > 0) {
            helpButton4.setButtonFree(true);
            helpButton4.setImageText(Integer.toString(userStatus.freeHelp4));
        } else {
            helpButton4.setButtonFree(false);
            DbAdapter.EventRecord event = Globals.getInstance().dbAdapter.findEvent("H4");
            coinCost = -(event != null ? event.coins : -1);
            helpButton4.setImageText(Integer.toString(coinCost));
            if (coinCost > userStatus.coins) {
                helpButton4.setEnabled(false);
            }
        }

        // coins is copied only while a listener is attached, so after detaching the field keeps
        // its old value.
        if (listener != null) {
            listener.onCoinsUpdated(userStatus.coins);
            coins = userStatus.coins;
            listener.onSecondsUpdated(coinBalance.questionCount);
        }
    }

    /**
     * Runs ReportScoreTask on a new thread with the letter, points and time; once detached it
     * sends nothing.
     */
    void launchAnswerTask(String letter, int points, int seconds) {
        if (activity == null) {
            return;
        }

        new Thread(new ReportScoreTask(this, letter, points, seconds)).start();
    }

    /**
     * Sends both selected answers (second help) and shows the result
     */
    private void submitSecondAnswer(String firstLetter, String secondLetter) {
        // Starts AnswerRevealTask and, without waiting for it, scores locally from
        // lastAnswerCorrect, which onAnswerClick already set true if either pick was correct.
        // ResultDisplayTask runs 2000 ms later on a Handler bound to the calling thread, which is
        // the main thread when the call comes from the runnable posted in onAnswerClick.
        if (activity == null) {
            return;
        }

        new Thread(new AnswerRevealTask(this, firstLetter, secondLetter)).start();

        if (lastAnswerCorrect) {
            if (listener != null) {
                listener.onPlaySound(R.raw.ans_correct);
            }

            // Increase total points
            totalScore += questionPoints;

            // Update display
            if (listener != null) {
                listener.onScoreChanged(totalScore);
            }
        } else {
            if (listener != null) {
                listener.onPlaySound(R.raw.ans_wrong);
            }
        }

        if (activity == null) {
            return;
        }

        new Handler().postDelayed(new ResultDisplayTask(this), twoSecondsMillis);
    }

    /**
     * Runs ReportPairScoreTask on a new thread with both letters, the points and the time.
     */
    void launchPairTask(String firstAnswer, String secondAnswer, int points, int seconds) {
        if (activity == null) {
            return;
        }

        new Thread(new ReportPairScoreTask(this, firstAnswer, secondAnswer, points, seconds)).start();
    }

    /**
     * Sends both selected answers of a duel
     */
    private void sendAnswerPair(String firstLetter, String secondLetter) {
        // Duel counterpart of submitSecondAnswer: it only starts RoundScoreAltTask with both
        // letters, and no local score change happens here.
        if (activity == null || isReleased) {
            return;
        }

        new Thread(new RoundScoreAltTask(this, firstLetter, secondLetter)).start();
    }

    /**
     * Flies the help icon to the top bar and applies the help.
     *
     * @param isMine       false = opponent help, true = current user help
     * @param helpSelected the id of the help selected
     */
    final void animateHelpFly(final boolean isMine, final int helpSelected) {
        // Does nothing outside duels, where helpFlyImage and the top-bar help icons exist. The
        // flight starts at this device's help button of the same number (helpButton4 for any
        // number other than 1 to 3) and ends at the matching icon of the user or the opponent;
        // with a number outside 1 to 4 no icon matches and the end point stays (0, 0). When the
        // flight ends the icon goes from 0.3 to full alpha, and for the user's own help the help's
        // effect is applied.
        if (isDuel) {
            // Set fly icon
            if (helpSelected == 1) {
                helpFlyImage.setImageResource(R.drawable.img_h1);
            } else if (helpSelected == 2) {
                helpFlyImage.setImageResource(R.drawable.img_h2);
            } else if (helpSelected == 3) {
                helpFlyImage.setImageResource(R.drawable.img_h3);
            } else if (helpSelected == 4) {
                helpFlyImage.setImageResource(R.drawable.img_h4);
            }

            helpFlyImage.setVisibility(View.VISIBLE);

            // Set fly animation start position based on button clicked
            final View startElement = helpSelected == 1 ? helpButton1 : helpSelected == 2 ? helpButton2 : helpSelected == 3 ? helpButton3 : helpButton4;

            // Set fly animation end position based on the help icon in the top bar
            ImageView endElement = null;
            if (isMine) {
                if (helpSelected == 1) {
                    endElement = meHelpImage1;
                } else if (helpSelected == 2) {
                    endElement = meHelpImage2;
                } else if (helpSelected == 3) {
                    endElement = meHelpImage3;
                } else if (helpSelected == 4) {
                    endElement = meHelpImage4;
                }
            } else {
                if (helpSelected == 1) {
                    endElement = oppHelpImage1;
                } else if (helpSelected == 2) {
                    endElement = oppHelpImage2;
                } else if (helpSelected == 3) {
                    endElement = oppHelpImage3;
                } else if (helpSelected == 4) {
                    endElement = oppHelpImage4;
                }
            }

            final int[] firstPosition = new int[2];
            oppFlyLayout.getLocationOnScreen(firstPosition);

            // The help button's location
            final int[] startPosition = new int[2];
            startElement.getLocationOnScreen(startPosition);

            final int[] endPosition = new int[2];
            if (endElement != null) {
                endElement.getLocationOnScreen(endPosition);
            }

            // Offsets are screen positions minus the position of oppFlyLayout and are applied to
            // helpFlyImage inside it; fillAfter keeps the icon at the end point until the
            // container is hidden.
            TranslateAnimation helpTransAnimation = new TranslateAnimation(startPosition[0] - firstPosition[0], endPosition[0] - firstPosition[0], startPosition[1] - firstPosition[1], endPosition[1] - firstPosition[1]);

            helpTransAnimation.setDuration(300L);
            helpTransAnimation.setFillAfter(true);
            helpTransAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    oppFlyLayout.setVisibility(View.INVISIBLE);

                    // Mark the used help in the top bar
                    if (isMine) {
                        if (helpSelected == 1) {
                            meHelpImage1.setAlpha(1F);
                        } else if (helpSelected == 2) {
                            meHelpImage2.setAlpha(1F);
                        } else if (helpSelected == 3) {
                            meHelpImage3.setAlpha(1F);
                        } else if (helpSelected == 4) {
                            meHelpImage4.setAlpha(1F);
                        }
                    } else {
                        if (helpSelected == 1) {
                            oppHelpImage1.setAlpha(1F);
                        } else if (helpSelected == 2) {
                            oppHelpImage2.setAlpha(1F);
                        } else if (helpSelected == 3) {
                            oppHelpImage3.setAlpha(1F);
                        } else if (helpSelected == 4) {
                            oppHelpImage4.setAlpha(1F);
                        }
                    }

                    // Apply the effect of my own help
                    if (isMine) {
                        // Effects: 1 hides two wrong answers, 2 restarts the timer with two more
                        // seconds, 3 picks the correct answer, and 4 starts a countdown on every
                        // answer button with that answer's ask value, after which
                        // onCountdownFinished resumes play. The 20 ms posts run effects 1 and 3
                        // after this callback has returned.
                        switch (helpSelected) {
                            case 1:
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (activity == null || isReleased) {
                                            return;
                                        }

                                        showCorrectOrWrong(0, 1);
                                    }
                                }, 20L);
                                break;
                            case 2:
                                // Seconds left plus 2, capped at the question's time2 and raised
                                // to at least 3: with time2 = 15, 4 left gives 6, 14 left gives 15
                                // and 0 left gives 3.
                                startTimer(questionData.question.time2, Math.max(Math.min(remainingSeconds + 2, questionData.question.time2), 3));
                                return;
                            case 3:
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (activity == null || isReleased) {
                                            return;
                                        }

                                        loadQuestionStep(0, 1);
                                    }
                                }, 20L);
                                return;
                            case 4:
                                // The loop relies on the answers list and answerButtons sharing
                                // the same order and holding four entries each.
                                for (int i = 0; i < answerButtons.length; i++) {
                                    answerButtons[i].startCountdown((float) questionData.question.answers.get(i).ask);
                                }
                                break;
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            });

            oppFlyLayout.setVisibility(View.VISIBLE);
            helpFlyImage.startAnimation(helpTransAnimation);
        }
    }

    /**
     * Flies the avatar of the user that answered over the selected answer.
     *
     * @param isMine       false = opponent answer, true = current user answer
     * @param answerButton the selected answer
     */
    void animateAnswerFly(final boolean isMine, final AnswerButton answerButton) {
        // Duel only. onAnswerClick has already counted the pick, so the user's first pick uses
        // meFlyAvatar1 and the second uses meFlyAvatar2, while the opponent's pick uses
        // oppFlyAvatar. The avatar copy itself is animated from the top-bar avatar to the answer
        // button, with offsets measured from the screen position of flyContainer, and its picture
        // is loaded as the flight starts.
        if (isDuel) {
            final View endElement;
            if (isMine && selectionCount == 1) {
                endElement = meFlyAvatar1;
            } else if (isMine && selectionCount == 2) {
                endElement = meFlyAvatar2;
            } else if (!isMine) {
                endElement = oppFlyAvatar;
            } else {
                endElement = null;
            }

            View startElement = isMine ? meAvatar : oppAvatar;

            final int[] firstPosition = new int[2];
            flyContainer.getLocationOnScreen(firstPosition);

            // The avatar flies from the user area
            final int[] startPosition = new int[2];
            startElement.getLocationOnScreen(startPosition);

            final int[] endPosition = new int[2];
            answerButton.getLocationOnScreen(endPosition);

            // Add margins
            if (isMine) {
                endPosition[0] += 10;
                endPosition[1] += 10;
            } else {
                endPosition[0] += answerButton.getWidth() - oppFlyAvatar.getWidth() - 10;
                endPosition[1] += 10;
            }

            final TranslateAnimation answerAnimTrans = new TranslateAnimation(startPosition[0] - firstPosition[0], endPosition[0] - firstPosition[0], startPosition[1] - firstPosition[1], endPosition[1] - firstPosition[1]);
            answerAnimTrans.setDuration(300L);
            answerAnimTrans.setFillAfter(true);
            answerAnimTrans.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (isMine) {
                        endElement.setVisibility(View.VISIBLE);
                        endElement.setAlpha(1f);
                        RequestCreator request = Picasso.with(getContext()).load(Globals.getInstance().getUserPictureUrl());
                        request.fit();
                        request.centerCrop().error(R.drawable.img_avatar)
                                .placeholder(R.drawable.img_avatar)
                                .into((RoundedImageView) endElement);
                    } else {
                        endElement.setVisibility(View.VISIBLE);
                        endElement.setAlpha(1f);
                        // A URL not starting with "http", including the default empty one, skips
                        // loading, so the avatar keeps whatever image it already shows.
                        if (oppAvatarUrl.startsWith("http")) {
                            RequestCreator request = Picasso.with(getContext()).load(oppAvatarUrl);
                            request.fit();
                            request.centerCrop().error(R.drawable.img_avatar)
                                    .placeholder(R.drawable.img_avatar)
                                    .into((RoundedImageView) endElement);
                        }
                    }
                }

            });

            if (activity == null) {
                return;
            }

            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endElement.startAnimation(answerAnimTrans);
                }
            });
        }
    }

    /**
     * Toggles all four answer buttons, visible or not. When disabling in a duel it also fades the
     * three fly avatars to 0.1 alpha; the null check covers a duel whose fly avatars were never
     * found.
     */
    void setAnswersEnabled(boolean enabled) {
        answerButton1.setEnabled(enabled);
        answerButton2.setEnabled(enabled);
        answerButton3.setEnabled(enabled);
        answerButton4.setEnabled(enabled);
        if (isDuel && !enabled) {
            if (meFlyAvatar1 != null) {
                meFlyAvatar1.setAlpha(0.1F);
                meFlyAvatar2.setAlpha(0.1F);
                oppFlyAvatar.setAlpha(0.1F);
            }
        }
    }

    /**
     * Enabling turns all four helps on at once and then refreshes prices in the background; when
     * the result arrives applyCoinBalance disables the ones the user cannot pay, so for the length
     * of that fetch every help can be tapped. Disabling makes no server call.
     */
    void setHelpsEnabled(boolean enabled) {
        helpButton1.setEnabled(enabled);
        helpButton2.setEnabled(enabled);
        helpButton3.setEnabled(enabled);
        helpButton4.setEnabled(enabled);
        if (enabled) {
            // Refresh the help prices and free counts in background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare lets anything called on this worker thread create a Handler;
                    // the loop itself is never started.
                    Looper.prepare();
                    if (activity == null || isReleased) {
                        return;
                    }

                    final Globals.CoinBalance coinBalance = Globals.getInstance().getCoinBalance((long) domainId);
                    final Globals.UserStatus userStatus = Globals.getInstance().getUserStatus();

                    // Checked again after the two blocking fetches, during which the fragment may
                    // have been detached.
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyCoinBalance(userStatus, coinBalance);
                        }
                    });
                }
            }).start();
        }
    }

    private static double roundHalfUp(double value) {
        // Rounds to a whole number with halves going away from zero: 34.5 becomes 35.0 and 34.49
        // becomes 34.0. new BigDecimal(double) keeps the exact binary value, so a value stored
        // just below .5 rounds down.
        return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Hides two wrong answers in random order and restarts the timer
     */
    void showCorrectOrWrong(final int index, final int step) {
        // Outside duels this is a blink sequence: each call paints one button, wrong style on odd
        // steps and normal style on even ones, then posts StepAdvanceTask 20 ms later with the
        // same index and step. The final branch runs when a call arrives with step 26, or at once
        // in a duel, where animateHelpFly calls it with step 1.
        if (activity == null) {
            return;
        }

        // The modulo keeps index inside the four buttons, so any non-negative index maps
        // to a button.
        AnswerButton answerButton = answerButtons[index % answerButtons.length];

        if (step == 26 || isDuel) {
            // Answers and helps are enabled first and the loop below then disables the hidden
            // wrong answers; the reverse order would enable them again.
            setAnswersEnabled(true);

            setHelpsEnabled(true);

            // Fisher-Yates shuffle of the four indexes seeded from System.nanoTime, so which wrong
            // answers are hidden can differ from one use to the next.
            int[] order = {0, 1, 2, 3};
            Random random = new Random(System.nanoTime());
            for (int i = order.length - 1; i > 0; --i) {
                int j = random.nextInt(i + 1);
                int swap = order[j];
                order[j] = order[i];
                order[i] = swap;
            }
            int wrongCount = 0;
            for (int i = 0; i < 4; i++) {
                answerButtons[order[i]].setBackgroundRes(R.drawable.drw_answer_button);
                // Shuffling changes only which wrong answers are hidden. The button index still
                // matches the answer list index, because order[i] is used for both.
                if (!questionData.question.answers.get(order[i]).correct) {
                    wrongCount++;
                    // Only the first two wrong answers met in shuffled order are hidden. Example:
                    // order [2, 0, 3, 1] with answer 0 correct hides 2 and 3 and leaves 1 visible
                    // beside the correct one. With a single wrong answer only that one is hidden.
                    if (wrongCount > 2) {
                        continue;
                    }
                    answerButtons[order[i]].setEnabled(false);
                    answerButtons[order[i]].setVisibility(View.INVISIBLE);
                }
            }
            // Restarted only if a timer was ever created, with the same two-second rule as help 2.
            if (timer != null) {
                startTimer(questionData.question.time2, Math.max(Math.min(remainingSeconds + 2, questionData.question.time2), 3));
            }
            return;
        }

        if (step % 2 == 1) {
            answerButton.setBackgroundRes(R.drawable.drw_answer_button_wrong);
        } else {
            answerButton.setBackgroundRes(R.drawable.drw_answer_button);
        }

        new Handler().postDelayed(new StepAdvanceTask(this, index % answerButtons.length, step), 20L);
    }

    /**
     * Hides the wrong answers and selects the correct ones
     */
    void loadQuestionStep(int index, int step) {
        // Uses the same blink scheme as showCorrectOrWrong, with HintStepAdvanceTask. Its final
        // branch shows every answer in normal style, hides the wrong ones and calls onAnswerClick
        // on each correct one, so the correct answer is submitted as if tapped; onAnswerClick
        // ignores a button that is already selected.
        if (activity == null) {
            return;
        }
        AnswerButton answerButton = answerButtons[index % answerButtons.length];
        if (step == 26 || isDuel) {
            setAnswersEnabled(true);
            for (int i = 0; i < answerButtons.length; i++) {
                answerButtons[i].setBackgroundRes(R.drawable.drw_answer_button);
                if (!questionData.question.answers.get(i).correct) {
                    answerButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    onAnswerClick(answerButtons[i]);
                }
            }
            return;
        }

        if (step % 2 == 1) {
            answerButton.setBackgroundRes(R.drawable.drw_answer_button_wrong);
        } else {
            answerButton.setBackgroundRes(R.drawable.drw_answer_button);
        }

        new Handler().postDelayed(new HintStepAdvanceTask(this, index % answerButtons.length, step), 20L);
    }

    /**
     * Called after the user picks or after the timer ends, with an empty letter when nothing was
     * picked.
     */
    private void launchRoundTask(String selectedAnswer) {
        // Send the selected answer of the duel round
        new Thread(new RoundScoreTask(this, selectedAnswer)).start();
    }

    /**
     * The main timer logic
     */
    final void startCountdown(final int questionTime, final int answerMillis) {
        // questionTime is the countdown length in milliseconds and answerMillis the full answer
        // time used as the progress total. The timer runs 100 ms longer than asked and ticks every
        // 10 ms (secondMillis / 100), an interval CountDownTimer aims for but does not promise.
        timerStopped = false;
        timer = new CountDownTimer(questionTime + twoSecondsMillis / 20, secondMillis / 100) {
            // Flag to play the tick sound once
            private boolean firstTick = true;

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity == null || isReleased) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    return;
                }

                // firstTick belongs to this timer instance, so the start sound plays once per
                // timer, including each restart made by startTimer.
                if (firstTick) {
                    isTicking = true;
                    firstTick = false;

                    if (listener != null) {
                        listener.onPlaySound(R.raw.tick_start);
                    }
                }

                // Rounded to the nearest second: 4499 ms left gives 4, 4500 ms gives 5.
                remainingSeconds = Math.round(millisUntilFinished / 1000F);

                // Update the progress
                reportProgress((int) millisUntilFinished, answerMillis);
            }

            @Override
            public void onFinish() {
                // CountDownTimer.cancel does not call onFinish, so isTicking is cleared only when
                // a timer runs out and stays true after a cancel.
                isTicking = false;
                if (activity == null || isReleased) {
                    return;
                }

                reportProgress(0, answerMillis);
                setAnswersEnabled(false);
                Long end = System.nanoTime();
                // Elapsed time since startNanos in tenths of a second; startTimer does not reset
                // startNanos, so time added by helps still counts from the question's start.
                answerSeconds = (int) roundHalfUp((end - startNanos) / nanoScale);
                // The opponent is told that the time ran out
                if (isDuel && isOnlineOpponent && listener != null) {
                    listener.onAnswerTimed(answerSeconds, -1);
                }
                if (isSingle || isGroup || isCategory || isFriendly) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (activity == null || isReleased) {
                                return;
                            }

                            // An empty letter is sent when nothing was picked; with help 2 and a
                            // single pick, that first letter is sent alone.
                            launchResultTask(selectionCount == 0 ? "" : selectedLetter);
                        }
                    }, mediumDelayMillis);
                } else if (isDuel) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (activity == null || isReleased) {
                                return;
                            }

                            launchRoundTask(selectionCount == 0 ? "" : selectedLetter);
                        }
                    }, shortDelayMillis);
                }
            }

        };
        timer.start();
    }

    /**
     * Restarts the timer with the given seconds left; with no seconds left the answers are disabled
     */
    final void startTimer(final int answerTime, final int seconds) {
        // seconds is the time left and answerTime the question's full time, both in seconds. With
        // seconds above 0 it counts seconds * 1000 ms against answerTime * 1000 ms, so (15, 6)
        // runs 6000 ms out of 15000. With 0 or less it disables the answers and runs a 10 ms
        // countdown, 110 ms with the padding, so onFinish submits almost at once.
        this.answerTime = answerTime;
        if (timer != null) {
            timer.cancel();
        }
        int totalMillis;
        int answerMillis;
        if (seconds > 0) {
            totalMillis = seconds * 1000;
            answerMillis = answerTime * 1000;
            reportProgress((float) totalMillis, (float) answerMillis);
        } else {
            setAnswersEnabled(false);
            answerMillis = answerTime * 1000;
            reportProgress(10.0F, answerMillis);
            totalMillis = 10;
        }
        startCountdown(totalMillis, answerMillis);
    }

    /**
     * Starts the timer of a newly shown question
     */
    void startQuestionTimer(int answerTime) {
        // Resets startNanos, the base for answerSeconds, and starts a full countdown of answerTime
        // seconds. In duels it also starts the wait pulse with 10 scaled units as the pivot size
        // and 400 ms per half.
        this.answerTime = answerTime;
        if (isDuel) {
            pulseWaitView(ScreenUtils.toScaledPxInt(10.0F, FacebookSdk.getApplicationContext()), 400);
        }
        if (timer != null) {
            timer.cancel();
        }
        startNanos = System.nanoTime();
        int answerMillis = answerTime * 1000;
        float progress = answerMillis;
        reportProgress(progress, progress);
        startCountdown(answerMillis, answerMillis);
    }

    /**
     * Clears the opponent's pick shown on the answers at the end of a duel round
     */
    void hideRoundScores() {
        for (AnswerButton answerButton : answerButtons) {
            answerButton.setOppSelected(false);
        }
    }

    /**
     * Resets the event information
     */
    public void release() {
        // Afterwards every posted callback that checks activity or isReleased returns at once and
        // listener calls do nothing; unlike onDetach it also sets isReleased, which the background
        // threads check.
        isReleased = true;
        activity = null;
        listener = null;
    }

    /**
     * Called by an answer button when its help-4 countdown ends; only the fourth button's event is
     * acted on, so play resumes once per help. Nothing happens when no timer exists or
     * getRemainingSeconds has stopped it; otherwise play is re-enabled and the timer restarts.
     */
    @Override
    public void onCountdownFinished(AnswerButton sender) {
        if (sender.getId() == answerButton4.getId()) {
            // If the timer is stopped then do NOT activate the answers and help buttons
            if (timer == null || timerStopped) {
                return;
            }

            setAnswersEnabled(true);
            setHelpsEnabled(true);

            // Remaining seconds plus 2, capped at time2 and at least 3: 2 left with time2 = 10
            // gives 4.
            int secondsLeft = Math.max(Math.min(remainingSeconds + twoSecondsMillis / secondMillis, questionData.question.time2), 3);

            startTimer(questionData.question.time2, secondsLeft);
        }
    }

    /**
     * Handles the selection of an answer
     *
     * @param sender - the button that was clicked
     */
    @Override
    public void onAnswerClick(AnswerButton sender) {
        // Handles a tap, or a call from loadQuestionStep. A selected button is ignored, so a
        // second tap on the same answer does nothing. Ids other than the four answer buttons leave
        // answerIndex at -1 and selectionCount unchanged. Any pick disables the helps.
        if (sender.isSelected()) {
            return;
        }

        sender.setSelected(true);
        setHelpsEnabled(false);

        if (listener != null) {
            listener.onPlaySound(R.raw.ans_select);
        }

        int answerIndex = -1;
        switch (sender.getId()) {
            case R.id.cBtnVar1:
                selectionCount++;
                answerIndex = 0;
                break;
            case R.id.cBtnVar2:
                selectionCount++;
                answerIndex = 1;
                break;
            case R.id.cBtnVar3:
                selectionCount++;
                answerIndex = 2;
                break;
            case R.id.cBtnVar4:
                selectionCount++;
                answerIndex = 3;
                break;
        }

        if (isDuel) {
            animateAnswerFly(true, sender);
        }

        // With the second chance help the user may select two answers
        if (secondChance) {
            // First of two picks: record it and return with the timer running and the other
            // answers still enabled, waiting for the second.
            if (selectionCount == 1) {
                lastAnswerCorrect = questionData.question.answers.get(answerIndex).correct;
                selectedAnswerId = questionData.question.answers.get(answerIndex).id;
                selectedLetter = answerLetters[answerIndex];
                return;
            }

            if (selectionCount != 2) {
                return;
            }

            if (timer != null) {
                timer.cancel();
            }

            setAnswersEnabled(false);
            Long end = System.nanoTime();
            // Time is taken at the second pick, so the duel comparison uses the moment the second
            // answer was chosen.
            answerSeconds = (int) roundHalfUp((end - startNanos) / nanoScale);

            // A wrong first pick and a correct second one together count as correct.
            lastAnswerCorrect = lastAnswerCorrect || questionData.question.answers.get(answerIndex).correct;
            secondLetter = answerLetters[answerIndex];

            if (isOnlineOpponent && listener != null) {
                // The opponent gets the second pick's id when it is correct, else the first pick's
                // id: first id 11 wrong and second id 12 right sends 12, both wrong sends 11.
                listener.onAnswerTimed(answerSeconds, questionData.question.answers.get(answerIndex).correct ? questionData.question.answers.get(answerIndex).id : selectedAnswerId);
            }

            if (isSingle || isFriendly || isCategory || isGroup) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (activity == null || isReleased) {
                            return;
                        }

                        submitSecondAnswer(selectedLetter, secondLetter);
                    }
                }, mediumDelayMillis);
            } else if (isDuel) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (activity == null || isReleased) {
                            return;
                        }

                        sendAnswerPair(selectedLetter, secondLetter);
                    }
                }, shortDelayMillis);
            }

            return;
        } else if (answerIndex < 0) {
            return;
        }

        // Single pick: the clock is stopped before the time is read, so onFinish cannot also
        // submit.
        if (timer != null) {
            timer.cancel();
        }

        setAnswersEnabled(false);

        Long end = System.nanoTime();
        answerSeconds = (int) roundHalfUp((end - startNanos) / nanoScale);

        lastAnswerCorrect = questionData.question.answers.get(answerIndex).correct;

        selectedAnswerId = questionData.question.answers.get(answerIndex).id;

        selectedLetter = answerLetters[answerIndex];

        sender.setSelected(true);

        if (isSingle || isGroup || isCategory || isFriendly) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity == null || isReleased) {
                        return;
                    }

                    launchResultTask(selectedLetter);
                }
            }, mediumDelayMillis);
        } else if (isDuel) {
            // The duel opponent is told of the pick at once; the round task follows 150 ms later.
            if (isOnlineOpponent) {
                if (listener != null) {
                    listener.onAnswerTimed(answerSeconds, selectedAnswerId);
                }
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity == null || isReleased) {
                        return;
                    }

                    launchRoundTask(selectedLetter);
                }
            }, shortDelayMillis);
        }
    }

    /**
     * Uses a help: pays it on the server and applies its effect
     */
    @Override
    public void onHelpButtonClick(final HelpButtonNew button) {
        // A used button is ignored, and the button stays marked used whatever the server answers.
        // The timer is cancelled while the request is pending, and remainingSeconds keeps the last
        // ticked value for the restart after a dialog.
        if (button.used) {
            return;
        }

        button.setUsed(true);
        if (timer != null) {
            timer.cancel();
        }

        if (button.getId() == R.id.btnH1
                || button.getId() == R.id.btnH3
                || button.getId() == R.id.btnH4
                || button.getId() == R.id.btnH2) {
            setAnswersEnabled(false);
            setHelpsEnabled(false);
        }

        // The server call runs on a new thread and uses the help with code H1 to H4, the domain,
        // the quiz id and the question number.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (activity == null || isReleased) {
                    return;
                }

                Globals.getInstance().getUserStatus();
                Globals.HelpResult helpResult;
                if (button.getId() == R.id.btnH1) {
                    helpResult = Globals.getInstance().useHelp("H1", domainId, quizGuid, questionNumber);
                } else if (button.getId() == R.id.btnH2) {
                    helpResult = Globals.getInstance().useHelp("H2", domainId, quizGuid, questionNumber);
                } else if (button.getId() == R.id.btnH3) {
                    helpResult = Globals.getInstance().useHelp("H3", domainId, quizGuid, questionNumber);
                } else if (button.getId() != R.id.btnH4) {
                    helpResult = null;
                } else {
                    helpResult = Globals.getInstance().useHelp("H4", domainId, quizGuid, questionNumber);
                }

                if (activity == null) {
                    return;
                }

                final Globals.HelpResult result = helpResult;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            return;
                        }

                        // For any status but error, the returned user status and balance are
                        // applied, which refreshes prices and disables helps the user can no
                        // longer pay for.
                        if (!result.status.equals("error")) {
                            applyCoinBalance(result.userStatus, result.coinBalance);
                        }

                        // The use-help sound is requested from yet another thread, so onPlaySound
                        // can arrive off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPlaySound(R.raw.use_help);
                                }
                            }
                        }).start();

                        // Only an ok status counts the help and shows it; help 2 also re-enables
                        // the answers at once and turns on secondChance, which lets onAnswerClick
                        // accept two picks.
                        switch (button.getId()) {
                            case R.id.btnH1:
                                if (result.status.equals("ok")) {
                                    helpsUsedCount++;
                                    showHelpText(helpsUsedCount, button);
                                }
                                break;
                            case R.id.btnH2:
                                if (result.status.equals("ok")) {
                                    helpsUsedCount++;
                                    setAnswersEnabled(true);
                                    showHelpText(helpsUsedCount, button);
                                    secondChance = true;
                                }
                                break;
                            case R.id.btnH3:
                                if (result.status.equals("ok")) {
                                    helpsUsedCount++;
                                    showHelpText(helpsUsedCount, button);
                                }
                                break;
                            case R.id.btnH4:
                                if (result.status.equals("ok")) {
                                    helpsUsedCount++;
                                    showHelpText(helpsUsedCount, button);
                                }
                                break;
                            default:
                                break;
                        }

                        // Status coins shows an insufficient-coins dialog and error an error
                        // dialog; closing either re-enables answers and helps and restarts the
                        // timer from remainingSeconds.
                        if (result != null && result.status.equals("coins")) {
                            if (activity == null) {
                                return;
                            }
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setTitle(getResources().getString(R.string.dialogEventInsuficientCoinsTitle));
                            dialog.setMessage(getResources().getString(R.string.dialogEventInsuficientCoins));
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            setAnswersEnabled(true);
                                            setHelpsEnabled(true);
                                            startTimer(questionData.question.time2, remainingSeconds);
                                        }
                                    });
                            dialog.show();
                            return;
                        }

                        if (result != null && result.status.equals("error")) {
                            if (activity == null) {
                                return;
                            }
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setTitle(getResources().getString(R.string.dialogEventErrorTitle));
                            dialog.setMessage(getResources().getString(R.string.dialogEventError));
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            setAnswersEnabled(true);
                                            setHelpsEnabled(true);
                                            startTimer(questionData.question.time2, remainingSeconds);
                                        }
                                    });
                            dialog.show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the result (correct or wrong)
     */
    private void launchResultTask(String letter) {
        // Solo modes: starts ShowCorrectAnswerTask and, without waiting for it, scores locally
        // from lastAnswerCorrect and plays the matching sound; ShowButtonsTask follows 2000 ms
        // later on a Handler bound to the calling thread.
        if (activity == null) {
            return;
        }

        new Thread(new ShowCorrectAnswerTask(this, letter)).start();

        if (lastAnswerCorrect) {
            if (listener != null) {
                listener.onPlaySound(R.raw.ans_correct);
            }

            // Increase total points
            totalScore += questionPoints;

            if (listener != null) {
                listener.onScoreChanged(totalScore);
            }

        } else {
            if (listener != null) {
                listener.onPlaySound(R.raw.ans_wrong);
            }
        }

        if (activity == null) {
            return;
        }
        new Handler().postDelayed(new ShowButtonsTask(this), resultDelayMillis);
    }

    /**
     * Stores the host activity and requires it to implement QuestionGameListener, throwing a
     * RuntimeException otherwise, so later listener calls go to the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = getActivity();

        // Verify that the host activity implements the callback interface
        try {
            listener = (QuestionGameListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement OnQuestionGameActivityFragmentListener");
        }
    }

    /**
     * Reads the arguments written by newInstance and sets the mode flags; without arguments it
     * returns early and every flag stays false. Upper-casing lets a lower-case letter select the
     * same mode: S single, F friendly, O duel, G group, C category.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            return;
        }

        domainId = getArguments().getInt("domainID");

        quizType = getArguments().getString("quizType");
        roomGuid = getArguments().getString("roomGUID");
        quizGuid = getArguments().getString("quizGUID");
        questionNumber = getArguments().getInt("qNr");

        if (quizType != null) {
            quizType = quizType.toUpperCase();
        }
        isSingle = quizType.equals("S");
        isFriendly = quizType.equals("F");
        isDuel = quizType.equals("O");
        isGroup = quizType.equals("G");
        isCategory = quizType.equals("C");
    }

    /**
     * Inflates the solo layout for single, group, category and friendly games and the duel layout
     * for duels, scaling sizes, paddings and text through ScreenUtils. Views that exist in only
     * one layout stay null in the other, which is why later code checks the mode before using
     * them. It then wires the shared answer and help buttons, starts a background balance fetch
     * and, 200 ms later, starts loading the first question.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (isSingle || isGroup || isCategory || isFriendly) {
            rootView = inflater.inflate(R.layout.fragment_question_game, container, false);

            // Solo games never have an online opponent; the duel branch sets it true.
            isOnlineOpponent = false;
            // Adjust elements based on screen
            helpsUsedLayout = (LinearLayout) findView(R.id.rly_help_used);
            // Each size below goes through ScreenUtils with the application context from
            // FacebookSdk; the repeated blocks differ only in the view and the numbers.
            int padLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            int padRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            int padTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            helpsUsedLayout.setPadding(padLeft, padTop, padRight, 0);

            helpsUsedLabel4 = (TextView) findView(R.id.lblHelpsUsed4);
            float label4TextSize = ScreenUtils.toScaledPx(12, FacebookSdk.getApplicationContext());
            helpsUsedLabel4.setTextSize(label4TextSize);
            int label4PadLeft = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label4PadRight = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label4PadTop = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            int label4PadBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            helpsUsedLabel4.setPadding(label4PadLeft, label4PadTop, label4PadRight, label4PadBottom);

            int label4Margins = ScreenUtils.toScaledPxInt(2, FacebookSdk.getApplicationContext());
            setMargins(helpsUsedLabel4, label4Margins, 0, label4Margins, 0);

            helpsUsedLabel3 = (TextView) findView(R.id.lblHelpsUsed3);
            float label3TextSize = ScreenUtils.toScaledPx(12, FacebookSdk.getApplicationContext());
            helpsUsedLabel3.setTextSize(label3TextSize);
            int label3PadLeft = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label3PadRight = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label3PadTop = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            int label3PadBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            helpsUsedLabel3.setPadding(label3PadLeft, label3PadTop, label3PadRight, label3PadBottom);

            int label3Margins = ScreenUtils.toScaledPxInt(2, FacebookSdk.getApplicationContext());
            setMargins(helpsUsedLabel3, label3Margins, 0, label3Margins, 0);

            helpsUsedLabel2 = (TextView) findView(R.id.lblHelpsUsed2);
            float label2TextSize = ScreenUtils.toScaledPx(12, FacebookSdk.getApplicationContext());
            helpsUsedLabel2.setTextSize(label2TextSize);
            int label2PadLeft = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label2PadRight = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label2PadTop = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            int label2PadBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            helpsUsedLabel2.setPadding(label2PadLeft, label2PadTop, label2PadRight, label2PadBottom);

            int label2Margins = ScreenUtils.toScaledPxInt(2, FacebookSdk.getApplicationContext());
            setMargins(helpsUsedLabel2, label2Margins, 0, label2Margins, 0);

            helpsUsedLabel1 = (TextView) findView(R.id.lblHelpsUsed1);
            float label1TextSize = ScreenUtils.toScaledPx(12, FacebookSdk.getApplicationContext());
            helpsUsedLabel1.setTextSize(label1TextSize);
            int label1PadLeft = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label1PadRight = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            int label1PadTop = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            int label1PadBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            helpsUsedLabel1.setPadding(label1PadLeft, label1PadTop, label1PadRight, label1PadBottom);

            int label1Margins = ScreenUtils.toScaledPxInt(2, FacebookSdk.getApplicationContext());
            setMargins(helpsUsedLabel1, label1Margins, 0, label1Margins, 0);

            progressLayout = (RelativeLayout) findView(R.id.rly_progress);

            quizLayout = (RelativeLayout) findView(R.id.lyQuiz);
            int lrMargins = ScreenUtils.toScaledPxInt(quizMarginDp, FacebookSdk.getApplicationContext());
            setMargins(quizLayout, lrMargins, 0, lrMargins, 0);

            helpButtonsLayout = (RelativeLayout) findView(R.id.rly_help_buttons);
            int lrButtonMargins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(helpButtonsLayout, 0, 0, 0, lrButtonMargins);

            flyLayout = (RelativeLayout) findView(R.id.rlyFly);
            helpsUsedLabel0 = (TextView) findView(R.id.lblHelpsUsed0);
            float label0TextSize = ScreenUtils.toScaledPx(12, FacebookSdk.getApplicationContext());
            helpsUsedLabel0.setTextSize(label0TextSize);

            circleMe2 = (TextInCircleView) findView(R.id.circ_m2);
            int circleMe2Size = ScreenUtils.toScaledPxInt(25, FacebookSdk.getApplicationContext());
            circleMe2.getLayoutParams().width = circleMe2Size;
            circleMe2.getLayoutParams().height = circleMe2Size;

            circleMe1 = (TextInCircleView) findView(R.id.circ_m1);
            int circleMe1Size = ScreenUtils.toScaledPxInt(35, FacebookSdk.getApplicationContext());
            circleMe1.getLayoutParams().width = circleMe1Size;
            circleMe1.getLayoutParams().height = circleMe1Size;

            circleZero = (TextInCircleView) findView(R.id.circ_0);
            int circleZeroSize = ScreenUtils.toScaledPxInt(45, FacebookSdk.getApplicationContext());
            circleZero.getLayoutParams().width = circleZeroSize;
            circleZero.getLayoutParams().height = circleZeroSize;

            circleOpp1 = (TextInCircleView) findView(R.id.circ_p1);
            int circleOpp1Size = ScreenUtils.toScaledPxInt(35, FacebookSdk.getApplicationContext());
            circleOpp1.getLayoutParams().width = circleOpp1Size;
            circleOpp1.getLayoutParams().height = circleOpp1Size;

            circleOpp2 = (TextInCircleView) findView(R.id.circ_p2);
            int circleOpp2Size = ScreenUtils.toScaledPxInt(25, FacebookSdk.getApplicationContext());
            circleOpp2.getLayoutParams().width = circleOpp2Size;
            circleOpp2.getLayoutParams().height = circleOpp2Size;

            // Adjust insets
            int insets = Math.round(ScreenUtils.updateHorizontalInset(FacebookSdk.getApplicationContext()));

            quizLayout.setPadding(insets, 0, insets, 0);
            helpButtonsLayout.setPadding(insets, 0, insets, 0);

            int labelMinWidth = ScreenUtils.toScaledPxInt(40, FacebookSdk.getApplicationContext());
            helpsUsedLabel4.setMinimumWidth(labelMinWidth);
            helpsUsedLabel3.setMinimumWidth(labelMinWidth);
            helpsUsedLabel2.setMinimumWidth(labelMinWidth);
            helpsUsedLabel1.setMinimumWidth(labelMinWidth);

        } else if (isDuel) {
            rootView = inflater.inflate(R.layout.fragment_question_multiplayer_game, container, false);

            // Duels start as online; reset turns this off again.
            isOnlineOpponent = true;

            quizCoopLayout = (RelativeLayout) findView(R.id.lyQuizC);
            int lrMargins = ScreenUtils.toScaledPxInt(quizMarginDp, FacebookSdk.getApplicationContext());
            setMargins(quizCoopLayout, lrMargins, 0, lrMargins, 0);

            oppHelpButtonsLayout = (RelativeLayout) findView(R.id.rly_help_buttons_opp);
            flyContainer = (RelativeLayout) findView(R.id.rlyFlyC);

            // The first answer fly avatar (me)
            meFlyAvatar1 = (RoundedImageView) findView(R.id.imgAvatarMeFly1);

            int meFly1Size = ScreenUtils.toScaledPxInt(30, FacebookSdk.getApplicationContext());
            meFlyAvatar1.getLayoutParams().width = meFly1Size;
            meFlyAvatar1.getLayoutParams().height = meFly1Size;
            int meFly1Margins = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(meFlyAvatar1, meFly1Margins, meFly1Margins, meFly1Margins, meFly1Margins);

            // The second answer fly avatar (me)
            meFlyAvatar2 = (RoundedImageView) findView(R.id.imgAvatarMeFly2);
            int meFly2Size = ScreenUtils.toScaledPxInt(30, FacebookSdk.getApplicationContext());
            meFlyAvatar2.getLayoutParams().width = meFly2Size;
            meFlyAvatar2.getLayoutParams().height = meFly2Size;
            int meFly2Margins = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(meFlyAvatar2, meFly2Margins, meFly2Margins, meFly2Margins, meFly2Margins);

            // The answer fly avatar (opp)
            oppFlyAvatar = (RoundedImageView) findView(R.id.imgAvatarOppFly);
            int oppFlySize = ScreenUtils.toScaledPxInt(30, FacebookSdk.getApplicationContext());
            oppFlyAvatar.getLayoutParams().width = oppFlySize;
            oppFlyAvatar.getLayoutParams().height = oppFlySize;
            int oppFlyMargins = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(oppFlyAvatar, oppFlyMargins, oppFlyMargins, oppFlyMargins, oppFlyMargins);

            oppFlyLayout = (RelativeLayout) findView(R.id.rlyFlyOpp);
            helpFlyImage = (ImageView) findView(R.id.imgHelpToFly);

            // Scale the help fly icon
            int helpFlySize = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            helpFlyImage.getLayoutParams().width = helpFlySize;
            helpFlyImage.getLayoutParams().height = helpFlySize;
            int helpFlyMargins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(helpFlyImage, helpFlyMargins, helpFlyMargins, helpFlyMargins, helpFlyMargins);

            meLayout = (RelativeLayout) findView(R.id.rl_user_me);
            meAvatar = (RoundedImageView) findView(R.id.imgAvatarMe);
            int meAvatarSize = ScreenUtils.toScaledPxInt(50, FacebookSdk.getApplicationContext());
            meAvatar.getLayoutParams().width = meAvatarSize;
            meAvatar.getLayoutParams().height = meAvatarSize;
            int meAvatarMargins = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(meAvatar, meAvatarMargins, meAvatarMargins, meAvatarMargins, meAvatarMargins);

            meNameText = (TextView) findView(R.id.txtNameMe);
            float meNameTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            meNameText.setTextSize(meNameTextSize);
            int meNameMarginLeft = ScreenUtils.toScaledPxInt(6, FacebookSdk.getApplicationContext());
            int meNameMarginTop = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(meNameText, meNameMarginLeft, meNameMarginTop, 0, 0);

            meScoreText = (TextView) findView(R.id.txtScoreMe);
            float meScoreTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            meScoreText.setTextSize(meScoreTextSize);
            int meScoreMarginLeft = ScreenUtils.toScaledPxInt(6, FacebookSdk.getApplicationContext());
            int meScoreMarginBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(meScoreText, meScoreMarginLeft, 0, 0, meScoreMarginBottom);

            meCurrentScoreText = (TextView) findView(R.id.txtCrtScoreMe);
            float meCurrentScoreTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            meCurrentScoreText.setTextSize(meCurrentScoreTextSize);
            int meCurrentScoreMarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            setMargins(meCurrentScoreText, 0, 0, meCurrentScoreMarginRight, 0);

            meHelpImage1 = (ImageView) findView(R.id.imgHelp1Me);
            int meHelp1Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            meHelpImage1.getLayoutParams().width = meHelp1Size;
            meHelpImage1.getLayoutParams().height = meHelp1Size;
            int meHelp1Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(meHelpImage1, meHelp1Margins, meHelp1Margins, meHelp1Margins, meHelp1Margins);

            meHelpImage2 = (ImageView) findView(R.id.imgHelp2Me);
            int meHelp2Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            meHelpImage2.getLayoutParams().width = meHelp2Size;
            meHelpImage2.getLayoutParams().height = meHelp2Size;
            int meHelp2Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(meHelpImage2, meHelp2Margins, meHelp2Margins, meHelp2Margins, meHelp2Margins);

            meHelpImage3 = (ImageView) findView(R.id.imgHelp3Me);
            int meHelp3Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            meHelpImage3.getLayoutParams().width = meHelp3Size;
            meHelpImage3.getLayoutParams().height = meHelp3Size;
            int meHelp3Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(meHelpImage3, meHelp3Margins, meHelp3Margins, meHelp3Margins, meHelp3Margins);

            meHelpImage4 = (ImageView) findView(R.id.imgHelp4Me);
            int meHelp4Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            meHelpImage4.getLayoutParams().width = meHelp4Size;
            meHelpImage4.getLayoutParams().height = meHelp4Size;
            int meHelp4Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(meHelpImage4, meHelp4Margins, meHelp4Margins, meHelp4Margins, meHelp4Margins);

            questionNrLayout = (RelativeLayout) findView(R.id.rl_question_nr);
            questionProgress = (CircleProgress) findView(R.id.cpNrQuestion);
            int progressPadLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            int progressPadRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            int progressPadTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            int progressPadBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            questionProgress.setPadding(progressPadLeft, progressPadTop, progressPadRight, progressPadBottom);

            oppLayout = (RelativeLayout) findView(R.id.rl_user_opp);
            oppAvatar = (RoundedImageView) findView(R.id.imgAvatarOpp);
            int oppAvatarSize = ScreenUtils.toScaledPxInt(50, FacebookSdk.getApplicationContext());
            oppAvatar.getLayoutParams().width = oppAvatarSize;
            oppAvatar.getLayoutParams().height = oppAvatarSize;
            int oppAvatarMargins = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(oppAvatar, oppAvatarMargins, oppAvatarMargins, oppAvatarMargins, oppAvatarMargins);

            oppNameText = (TextView) findView(R.id.txtNameOpp);
            float oppNameTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            oppNameText.setTextSize(oppNameTextSize);

            waitLayout = (RelativeLayout) findView(R.id.rlWait);
            int waitLayoutWidth = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            waitLayout.getLayoutParams().width = waitLayoutWidth;
            int waitLayoutMarginRight = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            setMargins(waitLayout, 0, 0, waitLayoutMarginRight, 0);

            waitView = findView(R.id.vWaitFor);
            int waitViewSize = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            waitView.getLayoutParams().width = waitViewSize;
            waitView.getLayoutParams().height = waitViewSize;

            oppScoreText = (TextView) findView(R.id.txtScoreOpp);
            float oppScoreTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            oppScoreText.setTextSize(oppScoreTextSize);
            int oppScoreMarginRight = ScreenUtils.toScaledPxInt(6, FacebookSdk.getApplicationContext());
            int oppScoreMarginBottom = ScreenUtils.toScaledPxInt(1, FacebookSdk.getApplicationContext());
            setMargins(oppScoreText, 0, 0, oppScoreMarginRight, oppScoreMarginBottom);

            oppCurrentScoreText = (TextView) findView(R.id.txtCrtScoreOpp);
            float oppCurrentScoreTextSize = ScreenUtils.toScaledPx(16, FacebookSdk.getApplicationContext());
            oppCurrentScoreText.setTextSize(oppCurrentScoreTextSize);
            int oppCurrentScoreMarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
            setMargins(oppCurrentScoreText, oppCurrentScoreMarginLeft, 0, 0, 0);

            oppHelpImage1 = (ImageView) findView(R.id.imgHelp1Opp);
            int oppHelp1Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            oppHelpImage1.getLayoutParams().width = oppHelp1Size;
            oppHelpImage1.getLayoutParams().height = oppHelp1Size;
            int oppHelp1Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(oppHelpImage1, oppHelp1Margins, oppHelp1Margins, oppHelp1Margins, oppHelp1Margins);

            oppHelpImage2 = (ImageView) findView(R.id.imgHelp2Opp);
            int oppHelp2Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            oppHelpImage2.getLayoutParams().width = oppHelp2Size;
            oppHelpImage2.getLayoutParams().height = oppHelp2Size;
            int oppHelp2Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(oppHelpImage2, oppHelp2Margins, oppHelp2Margins, oppHelp2Margins, oppHelp2Margins);

            oppHelpImage3 = (ImageView) findView(R.id.imgHelp3Opp);
            int oppHelp3Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            oppHelpImage3.getLayoutParams().width = oppHelp3Size;
            oppHelpImage3.getLayoutParams().height = oppHelp3Size;
            int oppHelp3Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(oppHelpImage3, oppHelp3Margins, oppHelp3Margins, oppHelp3Margins, oppHelp3Margins);

            oppHelpImage4 = (ImageView) findView(R.id.imgHelp4Opp);
            int oppHelp4Size = ScreenUtils.toScaledPxInt(10, FacebookSdk.getApplicationContext());
            oppHelpImage4.getLayoutParams().width = oppHelp4Size;
            oppHelpImage4.getLayoutParams().height = oppHelp4Size;
            int oppHelp4Margins = ScreenUtils.toScaledPxInt(3, FacebookSdk.getApplicationContext());
            setMargins(oppHelpImage4, oppHelp4Margins, oppHelp4Margins, oppHelp4Margins, oppHelp4Margins);

            // Adjust progress circle
            int progressRadius = ScreenUtils.toScaledPxInt(25, FacebookSdk.getApplicationContext());
            questionProgress.setCircleRadius(progressRadius);
            float progressTextSize = ScreenUtils.toScaledPx(24, FacebookSdk.getApplicationContext());
            questionProgress.setInnerTextSize(progressTextSize);
            int progressCircleWidth = ScreenUtils.toScaledPxInt(2, FacebookSdk.getApplicationContext());
            questionProgress.setCircleWidth(progressCircleWidth);

            // The user's help init
            meHelpImage1.setAlpha(0.3F);
            meHelpImage2.setAlpha(0.3F);
            meHelpImage3.setAlpha(0.3F);
            meHelpImage4.setAlpha(0.3F);
            // The opponent help init
            oppHelpImage1.setAlpha(0.3F);
            oppHelpImage2.setAlpha(0.3F);
            oppHelpImage3.setAlpha(0.3F);
            oppHelpImage4.setAlpha(0.3F);
        }

        questionPanel = (RelativeLayout) findView(R.id.pnlQuestion);
        answersPanel = (RelativeLayout) findView(R.id.pnlAnswers);

        questionImage = (ImageView) findView(R.id.imgQuestion);

        // Adjust question area
        int imageMarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int imageMarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int imageMarginTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int imageMarginBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        setMargins(questionImage, imageMarginLeft, imageMarginTop, imageMarginRight, imageMarginBottom);

        questionText = (TextView) findView(R.id.txtQuestion);
        float questionTextSize = ScreenUtils.toScaledPx(20, FacebookSdk.getApplicationContext());
        questionText.setTextSize(questionTextSize);

        questionTextDown = (TextView) findView(R.id.txtQuestionDown);
        float questionTextDownSize = ScreenUtils.toScaledPx(20, FacebookSdk.getApplicationContext());
        questionTextDown.setTextSize(questionTextDownSize);

        answerRow1 = (TableRow) findView(R.id.tblAnswers1);
        answerButton1 = (AnswerButton) findView(R.id.cBtnVar1);
        int answer1MarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer1MarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer1MarginTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer1MarginBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        setMargins(answerButton1, answer1MarginLeft, answer1MarginTop, answer1MarginRight, answer1MarginBottom);

        answerRow2 = (TableRow) findView(R.id.tblAnswers2);
        answerButton2 = (AnswerButton) findView(R.id.cBtnVar2);
        int answer2MarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer2MarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer2MarginTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer2MarginBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        setMargins(answerButton2, answer2MarginLeft, answer2MarginTop, answer2MarginRight, answer2MarginBottom);

        answerRow3 = (TableRow) findView(R.id.tblAnswers3);
        answerButton3 = (AnswerButton) findView(R.id.cBtnVar3);
        int answer3MarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer3MarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer3MarginTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer3MarginBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        setMargins(answerButton3, answer3MarginLeft, answer3MarginTop, answer3MarginRight, answer3MarginBottom);

        answerRow4 = (TableRow) findView(R.id.tblAnswers4);
        answerButton4 = (AnswerButton) findView(R.id.cBtnVar4);
        int answer4MarginLeft = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer4MarginRight = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer4MarginTop = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        int answer4MarginBottom = ScreenUtils.toScaledPxInt(5, FacebookSdk.getApplicationContext());
        setMargins(answerButton4, answer4MarginLeft, answer4MarginTop, answer4MarginRight, answer4MarginBottom);

        waitProgress = (ProgressBar) findView(R.id.pbarWait);

        helpButton1 = (HelpButtonNew) findView(R.id.btnH1);
        helpButton2 = (HelpButtonNew) findView(R.id.btnH2);
        helpButton3 = (HelpButtonNew) findView(R.id.btnH3);
        helpButton4 = (HelpButtonNew) findView(R.id.btnH4);

        // Disable all the help buttons on page load event
        setHelpsEnabled(false);

        // The number of questions of the game mode
        if (isSingle || isFriendly) {
            questionLimit = 99;
        } else if (isDuel) {
            questionLimit = 10;
        } else if (isGroup) {
            questionLimit = groupQuestionLimit;
        } else if (isCategory) {
            questionLimit = 99;
        }

        // Setup listeners
        answerButton1.setAnswerButtonInterface(this);
        answerButton2.setAnswerButtonInterface(this);
        answerButton3.setAnswerButtonInterface(this);
        answerButton4.setAnswerButtonInterface(this);

        // Answer buttons start hidden and disabled until a question is laid out.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);
        // answerButtons keeps the order of the answers list in questionData: index 0 is cBtnVar1,
        // index 3 is cBtnVar4.
        answerButtons = new AnswerButton[]{answerButton1, answerButton2, answerButton3, answerButton4};

        // Connect listeners
        helpButton1.setHelpButtonListener(this);
        helpButton2.setHelpButtonListener(this);
        helpButton3.setHelpButtonListener(this);
        helpButton4.setHelpButtonListener(this);

        setAnswersEnabled(false);
        helpButton1.setUsed(false);
        helpButton2.setUsed(false);
        helpButton3.setUsed(false);
        helpButton4.setUsed(false);

        // Set values for coins and available help buttons in background
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                if (activity == null || isReleased) {
                    return;
                }

                final Globals.CoinBalance coinBalance = Globals.getInstance().getCoinBalance((long) domainId);
                final Globals.UserStatus userStatus = Globals.getInstance().getUserStatus();

                if (activity == null) {
                    return;
                }

                // Do the actual work in the activity thread context
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyCoinBalance(userStatus, coinBalance);

                        // totalQuestions is set only by this fetch and later passed to
                        // updateNearbyQuestion.
                        totalQuestions = coinBalance.questionCount;
                    }
                });
            }
        }).start();

        if (isSingle || isGroup || isCategory || isFriendly) {
            circleZero.setVisibility(View.INVISIBLE);
            circleOpp1.setVisibility(View.INVISIBLE);
            circleOpp2.setVisibility(View.INVISIBLE);
            circleMe1.setVisibility(View.INVISIBLE);
            circleMe2.setVisibility(View.INVISIBLE);

            helpsUsedLabels = new TextView[]{helpsUsedLabel1, helpsUsedLabel2, helpsUsedLabel3, helpsUsedLabel4};
        } else if (isDuel) {
            // Load the current user avatar
            RequestCreator request = Picasso.with(getContext()).load(Globals.getInstance().getUserPictureUrl());
            request.fit();
            request.centerCrop().error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(meAvatar);

            // Set the fly avatar to the actual user
            RequestCreator flyRequest = Picasso.with(getContext()).load(Globals.getInstance().getUserPictureUrl());
            flyRequest.fit();
            flyRequest.centerCrop().error(R.drawable.img_avatar)
                    .placeholder(R.drawable.img_avatar)
                    .into(meFlyAvatar1);

            // The second fly avatar stays transparent until a second pick makes it visible.
            meFlyAvatar2.setAlpha(0F);

            // Set user's name
            meNameText.setText(Globals.getInstance().getUserSName());

            meScoreText.setText("0");
            oppScoreText.setText("0");

            meCurrentScoreText.setText("");
            oppCurrentScoreText.setText("");

            questionProgress.setInnerText("");

            waitView.setEnabled(false);
        }

        // Signal that the views are ready
        synchronized (readyLock) {
            // notify wakes at most one thread already waiting on readyLock; a thread that starts
            // waiting after this misses the signal.
            readyLock.notify();
        }

        // Fetch the first question once the fragment is initialized
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (activity == null || isReleased) {
                    return;
                }

                resetRetryCount();

                startLoadTask();
            }
        }, 200L);

        return rootView;
    }

    /**
     * Resets the counter used to know when the app is stuck loading a quiz
     */
    void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Clears the help selection and hint count, then runs LoadQuestionTask on a new thread; once
     * detached it does nothing.
     */
    void startLoadTask() {
        if (activity == null) {
            return;
        }

        selectedHelpId = 0;
        hintCount = 0;

        new Thread(new LoadQuestionTask(this)).start();
    }

    /**
     * Layout change applied to question layout based on the answer type
     */
    void setupQuestionLayout() {
        // Runs on the UI thread for each new question. A view can have only one parent, so each
        // answer button is removed from its current row before being added again. answerLines
        // picks the grid: 4 puts one button in each of four rows with the question panel at 40 and
        // the answers at 60 of the height; 10 puts two buttons in each of the first two rows,
        // hides rows 3 and 4, and gives the question 60 and the answers 40; any other value uses
        // the two-row grid with 40 and 60.
        waitProgress.setVisibility(View.GONE);

        // Hide all the buttons from the previous question
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        // Remove the buttons from their rows before placing them again
        ((ViewGroup) answerButton1.getParent()).removeView(answerButton1);
        ((ViewGroup) answerButton2.getParent()).removeView(answerButton2);
        ((ViewGroup) answerButton3.getParent()).removeView(answerButton3);
        ((ViewGroup) answerButton4.getParent()).removeView(answerButton4);

        // Zero height with MATCH_PARENT width and weights of 40 and 60 makes the two panels share
        // their parent's height in that ratio.
        LinearLayout.LayoutParams paramsSmall = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        LinearLayout.LayoutParams paramsLarge = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        paramsSmall.weight = 40;
        paramsLarge.weight = 60;

        answerTime = questionData.question.time2;

        if (questionData.question.answerLines == 4) {
            answerRow1.addView(answerButton1);
            answerRow2.addView(answerButton2);
            answerRow3.addView(answerButton3);
            answerRow4.addView(answerButton4);

            answerRow3.setVisibility(View.VISIBLE);
            answerRow4.setVisibility(View.VISIBLE);

            questionPanel.setLayoutParams(paramsSmall);
            answersPanel.setLayoutParams(paramsLarge);
        } else if (questionData.question.answerLines == 10) {
            answerRow1.addView(answerButton1);
            answerRow1.addView(answerButton2);
            answerRow2.addView(answerButton3);
            answerRow2.addView(answerButton4);

            answerRow3.setVisibility(View.GONE);
            answerRow4.setVisibility(View.GONE);

            questionPanel.setLayoutParams(paramsLarge);
            answersPanel.setLayoutParams(paramsSmall);
        } else {
            answerRow1.addView(answerButton1);
            answerRow1.addView(answerButton2);
            answerRow2.addView(answerButton3);
            answerRow2.addView(answerButton4);

            answerRow3.setVisibility(View.GONE);
            answerRow4.setVisibility(View.GONE);

            questionPanel.setLayoutParams(paramsSmall);
            answersPanel.setLayoutParams(paramsLarge);
        }

        // Reset the answer buttons
        answerButton1.reset();
        answerButton1.loadImage("", R.drawable.img_error, R.drawable.img_null);

        answerButton2.reset();
        answerButton2.loadImage("", R.drawable.img_error, R.drawable.img_null);

        answerButton3.reset();
        answerButton3.loadImage("", R.drawable.img_error, R.drawable.img_null);

        answerButton4.reset();
        answerButton4.loadImage("", R.drawable.img_error, R.drawable.img_null);

        // Per-question selection state is cleared before the answers can appear, so onAnswerClick
        // starts from zero picks and no second chance.
        answerCount = 0;
        selectedLetter = "";
        selectedAnswerId = -1;
        lastAnswerCorrect = false;
        secondChance = false;
        selectionCount = 0;
        selectedAnswerIndex = -1;

        if (timer != null) {
            timer.cancel();
        }

        // With answerLines 10 the question text goes into the lower text view, otherwise into the
        // upper one.
        if (questionData.question.text != null && questionData.question.text.length() > 0) {
            if (questionData.question.answerLines == 10) {
                questionTextDown.setVisibility(View.VISIBLE);
                questionTextDown.setText(questionData.question.text);
            } else {
                questionText.setVisibility(View.VISIBLE);
                questionText.setText(questionData.question.text);
            }
        } else {
            questionText.setVisibility(View.GONE);
            questionTextDown.setVisibility(View.GONE);
        }

        if (questionData.question.image != null && questionData.question.image.length() > 0) {
            questionImage.setVisibility(View.VISIBLE);
            if (activity == null) {
                return;
            }
            // The image name is appended to cacheUrl with a fixed extension; Picasso shows
            // img_null while loading and img_error on failure.
            RequestCreator request = Picasso.with(activity).load(cacheUrl + questionData.question.image + ".a2i");
            request.fit();
            request.centerCrop().error(R.drawable.img_error)
                    .placeholder(R.drawable.img_null)
                    .into(questionImage);
        } else {
            questionImage.setVisibility(View.GONE);
        }

        if (activity == null) {
            return;
        }

        if (listener != null) {
            listener.onPlaySound(R.raw.show_question);
        }

        // Answers are revealed time1 seconds after the question: time1 = 3 waits 3000 ms, on a
        // Handler bound to the UI thread this runs on.
        new Handler().postDelayed(new ShowAnswersTask(this), questionData.question.time1 * secondMillis);
    }

    /**
     * Stops the timer and returns the seconds left for the current question
     */
    public int getRemainingSeconds() {
        // Used by the host to pause play, and it always sets timerStopped. If a timer has ticked
        // it is cancelled and the last rounded seconds are returned; since isTicking stays true
        // after a cancel, a second call returns the same value. Before any tick it returns the
        // full answerTime.
        timerStopped = true;
        if (timer != null && isTicking) {
            timer.cancel();
            return remainingSeconds;
        }

        return answerTime;
    }

    /**
     * Restarts the timer with the given seconds left
     */
    public void restartTimer(int seconds) {
        // Negative seconds are ignored; 0 reaches the path in startTimer that disables the answers
        // and ends the question almost at once.
        if (seconds < 0) {
            return;
        }
        startTimer(answerTime, seconds);
    }

    /**
     * Load a new question
     *
     * @param quizId the id used to load the question
     */
    public void loadQuestion(long quizId) {
        // Puts the screen into its waiting state, clears the retry count and loads the next
        // question; a non-zero quizId replaces domainId for single, duel and friendly games until
        // another call changes it.
        forcedQuizId = quizId;

        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        waitProgress.setVisibility(View.VISIBLE);
        questionText.setText("");
        questionTextDown.setText("");
        questionImage.setVisibility(View.INVISIBLE);
        reportProgress(0, 1);

        // Reset to begin from the start
        resetRetryCount();

        // Start loading the question
        loadNextQuestionInternal();
    }

    /**
     * Loads the next question from the server
     */
    final void loadNextQuestionInternal() {
        // Runs the request on a new thread. Single, duel and friendly games pass the guid of the
        // previous questionData, so a question must already have been loaded; group and category
        // games pass quizGuid from the arguments. Both ask for questionNumber + 1.
        if (activity == null) {
            return;
        }

        selectedHelpId = 0;
        hintCount = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (activity == null || isReleased) {
                    return;
                }

                // The group reset is posted to the UI thread and not awaited, so the request below
                // may start before the labels are cleared.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In group games the used helps are cleared for each question
                        if (isGroup) {
                            for (int i = 0; i < helpsUsedLabels.length; i++) {
                                helpsUsedLabels[i].setVisibility(View.GONE);
                            }
                            helpsUsedCount = 0;
                            helpButton1.setUsed(false);
                            helpButton2.setUsed(false);
                            helpButton3.setUsed(false);
                            helpButton4.setUsed(false);
                        }
                    }
                });

                if (isSingle || isDuel || isFriendly) {
                    if (forcedQuizId != 0L) {
                        questionData = Globals.getInstance().getQuestion(quizType, questionData.guid, (int) forcedQuizId, questionNumber + 1);
                    } else {
                        questionData = Globals.getInstance().getQuestion(quizType, questionData.guid, domainId, questionNumber + 1);
                    }
                } else if (isGroup || isCategory) {
                    questionData = Globals.getInstance().getQuestion(quizType, quizGuid, domainId, questionNumber + 1);
                }

                // A successful load clears the retry count, so the limit applies to consecutive
                // failures only.
                if (questionData.status.equals("ok")) {
                    // The question was loaded successfully reset the retries count
                    resetRetryCount();

                    questionXp = questionData.question.nextXp;
                    questionPoints = questionData.question.xp;
                    questionNumber = questionData.question.questionNumber;

                    if (listener != null) {
                        listener.onQuestionShown(questionNumber, questionData.question.total);
                    }

                    if (isSingle || isGroup || isCategory || isFriendly) {
                        // Update the current question number displayed during the game
                        updateNearbyQuestion(questionNumber, totalQuestions, questionHelpCount);
                    } else if (isDuel) {
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Update the current question number displayed by the progress
                                questionProgress.setInnerText(Integer.toString(questionNumber));
                                // Progress assumes ten duel questions: question 3 shows 3 / 10 *
                                // 100 = 30.
                                questionProgress.setProgress(questionNumber / 10.0F * 100.0F);

                                // isWaiting is set again so pulseWaitView keeps looping for the
                                // new question.
                                isWaiting = true;
                            }
                        });
                    }

                    if (questionData.status.equals("ok")) {
                        if (activity == null) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                reportProgress(10000.0F, 10000.0F);

                                setupQuestionLayout();

                                if (isSingle || isGroup || isCategory || isFriendly) {
                                    if (listener != null) {
                                        listener.onQuestionLoaded(questionData.question.questionNumber);
                                    }
                                } else if (isDuel) {
                                    if (listener != null) {
                                        listener.onQuestionLoaded(questionData.question.questionNumber);
                                    }
                                }
                            }
                        });
                    }
                } else if (questionData.status.equals("end")) {
                    if (listener != null) {
                        listener.onQuizEnded();
                    }
                } else {
                    // The question could not be loaded, retry a limited number of times
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;

                            if (retryCount <= maxRetries) {
                                loadNextQuestionInternal();
                            } else if (listener != null) {
                                listener.onLoadFailed();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Clears the opponent state and the online flag, then wakes at most one thread already waiting
     * on waitLock; a thread that waits later is not woken by this call.
     */
    public void reset() {
        isOnlineOpponent = false;
        oppAnswerId = -1;
        opponentAnswered = false;
        oppRoundScore = 0;
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Clears activity and listener so callbacks arriving later return early; unlike release it
     * leaves isReleased unchanged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        listener = null;
    }
}
