/*
 * Hosts an HTML5 game in a full-screen WebView and lets its script ask for rewarded video ads
 * through a JavaScript bridge named "java". The page calls showVideoAd, which enforces a 12-second
 * gap and asks for confirmation in a dialog. It then shows a preloaded RewardedAd, or reports
 * success at once when none is ready unless the daily total is used up. Results go back into the
 * page through onVideoShowed as "succ" or "fail". Ads are preloaded after SDK initialization and
 * after each dismissal, and a per-day load counter is kept in SharedPreferences under a date key.
 */
package com.tellafen.piratecards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.happygame.island.R;

import java.util.Calendar;

public class FullscreenActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Time of the last Back press in ms; 0 means none yet, so the first press only warns.
     */
    private long lastBackPressMt = 0;

    /**
     * Ad ready to show, or null when none is loaded; doShow takes its no-ad path on null.
     */
    private RewardedAd rewardedAd;

    private FullScreenContentCallback adCallback;
    private RewardedAdLoadCallback adLoadCallback;

    /**
     * Set false just before an ad is shown and true by the reward listener, so the dismissal
     * callback can tell a finished video from one closed early.
     */
    private boolean rewarded = false;

    /**
     * Prevents overlapping loads; both load callbacks clear it.
     */
    private boolean loading = false;

    /**
     * Time of the last ad result that started the cooldown; 0 means no show yet.
     */
    private long lastShowMt = 0;

    /**
     * Counts the no-ad fallbacks handled in doShow.
     */
    private int curTimes = 0;

    /**
     * Preferences file holding one load counter per calendar day.
     */
    private final String prefsName = "island";

    /**
     * Builds adCallback before initializing the SDK, so it is already set when onAdLoaded attaches
     * it; the first preload starts only once initialization completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        webView = findViewById(R.id.gameView);

        initWebView();

        initADS();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("GoogleAds","initialized succ");
                loadAd();
            }
        });
    }


    private void initADS(){
        adCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Log.d("GoogleAds","ad dismissed");
                // A dismissal without the reward listener having fired reports "fail" and shows a
                // toast.
                if(rewarded) {
                    onVideoShowed("succ");
                }else {
                    onVideoShowed("fail");
                    Toast.makeText(FullscreenActivity.this, "中途关闭视频，无法获得奖励", Toast.LENGTH_LONG).show();
                }
                // Starts the cooldown and preloads the next ad right away, since a RewardedAd can
                // be shown only once.
                lastShowMt = System.currentTimeMillis();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // A failed show still reports "succ" to the page, and the ad is dropped so doShow
                // takes the no-ad path next time.
                onVideoShowed("succ");
                lastShowMt = System.currentTimeMillis();
                rewardedAd = null;
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d("GoogleAds","ad impressed");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Log.d("GoogleAds","ad showed");
            }
        };
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; on Android P and later it
     * also lets content extend into the display cutout along the short edges.
     */
    public void requestFullScreen()
    {
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams param = getWindow().getAttributes();
            param.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(param);
        }
    }

    private void initWebView() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        webView.addJavascriptInterface(this, "java");

        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * For example, a request 5000 ms after the last show is refused, and the toast shows (12000 -
     * 5000) / 1000 = 7 seconds.
     */
    private static final long Show_IntervalInMs = 12 * 1000;


    /**
     * Both limits compare the same daily counter: real ad loads stop at 15, and at 60 even the
     * no-ad fallback reports failure.
     */
    private static final int LimitTimes = 15;
    private static final int LimitTimesTotal = 60;

    /**
     * True while the dialog is open with no button chosen; the button handlers clear it so the
     * dismiss listener, which also runs after a button click, does not send a second "fail".
     */
    private boolean  dismissed = true;

    /**
     * Reads today's counter, which defaults to 0 when the day has no key yet.
     */
    private boolean isTodayLimited(){
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        int times = prefs.getInt(getTodayStr(), 0);
        return times >= LimitTimes;
    }

    private boolean isTodayTotalTimesLimited(){
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        int times = prefs.getInt(getTodayStr(), 0);
        return times >= LimitTimesTotal;
    }

    /**
     * Builds the key from the default-time-zone Calendar with the month counted from 0, so each
     * local day starts a fresh counter and keys from earlier days stay in the file.
     */
    private  String getTodayStr(){
        Calendar calendar = Calendar.getInstance();
        String todayStr = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        Log.d("todaystr", todayStr);
        return todayStr;
    }

    /**
     * commit writes synchronously, so a limit check that follows on the same thread sees the new
     * value.
     */
    private void countTodayLoad() {
        String todayStr = getTodayStr();
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        int times = prefs.getInt(todayStr, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(todayStr, times + 1);
        editor.commit();
    }

    /**
     * The total limit is checked first, and past it nothing changes. Past the per-day limit the
     * counter is still incremented, so repeated calls move it from 15 to 16 and on toward 60, at
     * which point doShow's fallback reports failure. Otherwise one load starts if none is pending,
     * and the counter is incremented when the request is sent, not when it succeeds.
     */
    private void loadAd() {
        if(isTodayTotalTimesLimited()) {
            rewardedAd = null;
            Log.d("GoogleAds", "reached total limited times today");
            return;
        }
        if(isTodayLimited()){
            rewardedAd = null;
            countTodayLoad();
            Log.d("GoogleAds", "reached ad limited times today");
            return;
        }
        if(!loading) {
            loading = true;
            rewardedAd = null;
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            loading = false;
                            Log.d("GoogleAds", "fail to load");
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            super.onAdLoaded(ad);
                            Log.d("GoogleAds", "ad loaded");
                            loading = false;
                            rewardedAd = ad;
                            // Every loaded ad reports through the same shared dismissal and
                            // failure handlers.
                            rewardedAd.setFullScreenContentCallback(adCallback);
                        }

                    });
            Log.d("GoogleAds", "try to load");
            countTodayLoad();
        }
    }

    @JavascriptInterface
    public void showInAd(){
    }

    /**
     * Entry point called from the page. Outside the cooldown it asks for confirmation; inside it,
     * it reports "fail" at once and toasts the seconds left.
     */
    @JavascriptInterface
    public void showVideoAd() {
        long now = System.currentTimeMillis();
        // A lastShowMt of 0 skips the gap check for the first request.
        if(  lastShowMt == 0 ||  now - lastShowMt > Show_IntervalInMs) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Reset before each dialog, because the previous dialog's button click left it false.
            dismissed = true;
            builder.setTitle("播放视频").setMessage("是否观看视频获得奖励？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed = false;
                    onVideoShowed("fail");
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed = false;
                    doShow();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(dismissed) {
                                onVideoShowed("fail");
                            }
                        }
                    }
            );

            builder.show();

        }
        else {
            onVideoShowed("fail");
            Toast.makeText(FullscreenActivity.this, "请" + (Show_IntervalInMs - now + lastShowMt) / 1000 + "秒后再试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs its work on the UI thread because it touches the ad, toasts and preferences after a
     * dialog click.
     */
    private void doShow() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rewardedAd != null) {
                    // Cleared before showing, so a reward from an earlier ad cannot count for this
                    // one.
                    rewarded = false;
                    rewardedAd.show(FullscreenActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            rewarded = true;
                        }
                    });
                }
                else{
                    // With no ad ready, the daily total limit decides: once it is reached, the
                    // page gets "fail".
                    if(isTodayTotalTimesLimited()){
                        onVideoShowed("fail");
                        Toast.makeText(FullscreenActivity.this, "今天没有次数了~", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //模拟没有广告时的处理
                    loadAd();
                    if(curTimes % 2 == 3) {
                        lastShowMt = System.currentTimeMillis();
                        onVideoShowed("fail");
                        Toast.makeText(FullscreenActivity.this, "当前无视频，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                    else {
                        lastShowMt = System.currentTimeMillis();
                        onVideoShowed("succ");
                        Toast.makeText(FullscreenActivity.this, "暂无视频，已发放奖励", Toast.LENGTH_LONG).show();
                    }
                    curTimes++;
                }
            }
        });
    }

    /**
     * Posts to the WebView's thread because callers include bridge and ad-callback threads. The
     * result is pasted into the script as a quoted literal, so it must be a plain word such as
     * "succ" or "fail". Immersive mode is reapplied before each report.
     */
    public void onVideoShowed(final String result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                requestFullScreen();
                webView.evaluateJavascript("window.h5api.onVideoCallBack('" + result + "');", null);
            }
        });
    }



    /**
     * Reapplies the immersive flags each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestFullScreen();
    }

    /**
     * A second press within 2000 ms ends the process with System.exit, and a later press warns
     * again and restarts the window. For example, presses at 0 ms and 1500 ms exit, while presses
     * at 0 ms and 2500 ms warn twice.
     */
    @Override
    public void onBackPressed() {
        if( lastBackPressMt == 0){
            Toast.makeText(FullscreenActivity.this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
            lastBackPressMt = System.currentTimeMillis();
        }
        else if(System.currentTimeMillis() - lastBackPressMt < 2000) {
            System.exit(0);
        }
        else{
            Toast.makeText(FullscreenActivity.this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
            lastBackPressMt = System.currentTimeMillis();
        }
    }
}
