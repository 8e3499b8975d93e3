/*
 * Robolectric tests that drive FullscreenActivity through the calls the page and the ad library
 * make, then check the JavaScript sent back to the page, the toasts, the dialog and a per-day
 * count in shared preferences. Each test first calls launch(), which builds the activity from the
 * manifest launcher intent, runs the main looper so the stubbed ad load lands, and keeps the
 * controller and activity in fields for the other helpers.
 */
package com.tellafen.piratecards;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.happygame.island.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * The system UI flag set the game view is expected to carry after launch and again after each
     * resume.
     */
    private static final int FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    /** Starts the app as Android does: the launcher intent of the manifest. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry names any other activity.
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the fullscreen flags and the first ad load are
        // in place before the looper is idled.
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        activity = controller.get();
        // The stubbed RewardedAd.load posts its onAdLoaded to the main looper, so without this
        // idle no ad would be held yet.
        shadowOf(getMainLooper()).idle();
    }

    private WebView webView() {
        return activity.findViewById(R.id.gameView);
    }

    private String lastResult() {
        // Only the latest evaluated script is kept, so each check must follow the call it expects.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /**
     * Builds the exact script the tests expect for an outcome, so "succ" gives
     * window.h5api.onVideoCallBack('succ');.
     */
    private static String result(String result) {
        return "window.h5api.onVideoCallBack('" + result + "');";
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("island", Context.MODE_PRIVATE);
    }

    /**
     * Calendar.MONTH counts from zero, so this key repeats that zero-based month and must stay in
     * the same form as the key read by the activity.
     */
    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Asks for a video as the page does and answers the dialog with the given button. */
    private void requestVideo(int button) {
        activity.showVideoAd();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("播放视频", shadowOf(dialog).getTitle().toString());
        assertEquals("是否观看视频获得奖励？", shadowOf(dialog).getMessage().toString());
        // The stubbed show() runs shown, impression, reward and dismissed at once, so the result
        // is ready after one idle.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Object field(String name) throws Exception {
        // Reads a private field by name via reflection, so renaming it in the activity breaks
        // these tests.
        Field field = FullscreenActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void launchLoadsTheGameFullScreenAndStartsTheAds() {
        launch();
        WebView webView = webView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("java"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(FULLSCREEN, webView.getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // The first launch of a day stores 1 under today's key.
        assertEquals(1, prefs().getInt(today(), 0));

        // Clearing the flags and then pausing and resuming checks that resume applies them again.
        webView.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(FULLSCREEN, webView.getSystemUiVisibility());
    }

    @Test
    public void confirmedVideoRewardsThenCoolsDown() throws Exception {
        launch();
        requestVideo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(result("succ"), lastResult());
        // The count rises from 1 to 2 after the reward, so one more counted load follows it.
        assertEquals(2, prefs().getInt(today(), 0));

        // A short gap, then a second request straight away must fall inside the wait and fail with
        // a toast naming it.
        Thread.sleep(10);
        activity.showVideoAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(result("fail"), lastResult());
        assertEquals("请11秒后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedOrClosedDialogFails() {
        launch();
        requestVideo(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(result("fail"), lastResult());

        // A fresh launch gives a new activity and a new dialog for the cancel path.
        launch();
        activity.showVideoAd();
        // Cancelling the dialog without pressing a button must also report "fail".
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertEquals(result("fail"), lastResult());
    }

    @Test
    public void adClosedEarlyFailsAndAdFailingToShowRewards() throws Exception {
        launch();
        FullScreenContentCallback callback = (FullScreenContentCallback) field("adCallback");
        // Calling dismissed without a reward first stands for closing the video early: fail, a
        // toast, and another counted load (count 2).
        callback.onAdDismissedFullScreenContent();
        shadowOf(getMainLooper()).idle();
        assertEquals(result("fail"), lastResult());
        assertEquals("中途关闭视频，无法获得奖励", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getInt(today(), 0));

        callback.onAdFailedToShowFullScreenContent(new AdError());
        shadowOf(getMainLooper()).idle();
        assertEquals(result("succ"), lastResult());
        // After a show failure the page is still rewarded and the held ad is dropped.
        assertNull(field("rewardedAd"));
    }

    @Test
    public void dailyLimitsStopLoadsThenRewards() {
        // Seeding 15 then 60 checks two limits: at 16 a request rewards without a video and counts
        // up, at 60 it fails and the count stays put.
        prefs().edit().putInt(today(), 15).commit();
        launch();
        assertEquals(16, prefs().getInt(today(), 0));
        requestVideo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(result("succ"), lastResult());
        assertEquals("暂无视频，已发放奖励", ShadowToast.getTextOfLatestToast());
        assertEquals(17, prefs().getInt(today(), 0));

        prefs().edit().putInt(today(), 60).commit();
        launch();
        requestVideo(AlertDialog.BUTTON_POSITIVE);
        assertEquals(result("fail"), lastResult());
        assertEquals("今天没有次数了~", ShadowToast.getTextOfLatestToast());
        assertEquals(60, prefs().getInt(today(), 0));
    }

    @Test
    public void firstBackPressAsksForASecond() {
        launch();
        // A single back press only shows the toast asking for a second press.
        activity.onBackPressed();
        assertEquals("再按一次将退出游戏", ShadowToast.getTextOfLatestToast());
    }
}
