/*
 * Runs the app under Robolectric against a backend started in the same JVM. Helpers start screens
 * through real clicks and started intents. They poll the main looper until network callbacks have
 * landed, then compare screen text with the backend's user record for the current token. Every
 * test reads and writes that shared record directly to set up its case.
 */
package com.fenrebex.pigearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrebex.pigearn.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job through the app as its manifest joins it, against the stand-in backend started
 * in-process once per test JVM, then the rules and error branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * This runs when the test class loads, before any activity touches Constant, so BASE_URL picks
     * up the property set below.
     */
    private static final Backend BACKEND = startBackend();

    private static Backend startBackend() {
        try {
            // Port 0 lets the system pick a free port, which port() then reports.
            Backend backend = Backend.start(0);
            System.setProperty("pigearn.server", "http://127.0.0.1:" + backend.port() + "/");
            return backend;
        } catch (java.io.IOException e) {
            // The IOException is wrapped because a static field initializer cannot throw a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void registerSound() {
        // Gives every media source a 500 ms duration, so ShadowMediaPlayer can prepare the coin
        // sound. Robolectric resets this provider between tests, so it is set again before each
        // one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The backend keys users by the install token, so this returns the record that the app's own
     * requests change.
     */
    private static Backend.User user() {
        return BACKEND.user(BaseApplication.getToken());
    }

    /**
     * Polls for up to 10 s. Each pass idles the main looper so that posted HTTP callbacks run,
     * then sleeps so the client thread can make progress.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the launcher activity and waits for balance, shakes and notice. */
    private static MainActivity main() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Starts the activity through the manifest's launch intent rather than by class name, so
        // the manifest wiring is tested too.
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Expects the backend's stored count. For example, times of 10 gives "今日可摇10次". It also
        // waits for the balance and for the notice dialog.
        String times = "今日可摇" + user().times + "次";
        waitFor(() -> main.num != null && text(main, R.id.tv_times).equals(times) && ShadowDialog.getLatestDialog() != null);
        return main;
    }

    /** Opens the withdraw screen from the home screen and waits for options and sign-in counters. */
    private static ActivityController<WithDrawActivity> withDraw(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.iv_withDraw).performClick();
        // Robolectric records started intents without starting anything, so the recorded intent is
        // fed to buildActivity.
        ActivityController<WithDrawActivity> controller =
                Robolectric.buildActivity(WithDrawActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        WithDrawActivity activity = controller.get();
        // Waits for the option list and for tv_5 to change from "第0天". The change means the
        // sign-in answer has arrived.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter() != null && !text(activity, R.id.tv_5).equals("第0天"));
        return controller;
    }

    /** Opens the rank screen from the home screen. */
    private static RankActivity rank(MainActivity main) {
        main.findViewById(R.id.iv_rank).performClick();
        return Robolectric.buildActivity(RankActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View row(Activity activity, int position) {
        // Idling first lets the RecyclerView lay out. Otherwise findViewHolderForAdapterPosition
        // finds no holder and this line throws.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.rv)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void option(Activity activity, int position) {
        row(activity, position).findViewById(R.id.rb).performClick();
    }

    /** Presses a button of the stand-in video dialog: POSITIVE closes it watched, NEGATIVE skips. */
    private static void video(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shake button and lets the GIF run out, so the video ad shows. */
    private static void shake(MainActivity main) {
        main.findViewById(R.id.ib_click).performClick();
        // The button stays disabled while the GIF plays and is enabled again after one second of
        // looper time.
        assertFalse(main.findViewById(R.id.ib_click).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.findViewById(R.id.ib_click).isEnabled());
    }

    @Test
    public void startLoadsBalanceTimesAndToken() throws Exception {
        MainActivity main = main();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // A new user has a balance of 0.00, 10 shakes, no binding, and the token stored under
        // "app".
        assertEquals("0.00元", text(main, R.id.tv_num));
        assertEquals("今日可摇10次", text(main, R.id.tv_times));
        assertEquals(BaseApplication.getToken(), main.getSharedPreferences("app", Context.MODE_PRIVATE).getString("token", null));
        assertFalse(BaseApplication.isIsBind());
    }

    @Test
    public void noticeShowsAndCloses() throws Exception {
        main();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(Backend.NOTICE, ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        notice.findViewById(R.id.iv_close).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void shakeWatchedVideoClaimsReward() throws Exception {
        MainActivity main = main();
        shake(main);
        video(DialogInterface.BUTTON_POSITIVE);
        // The reward overlay rl_2 is added only once the claim answer has arrived.
        waitFor(() -> main.findViewById(R.id.rl_2) != null && main.findViewById(R.id.rl_2).getVisibility() == View.VISIBLE);
        BigDecimal balance = user().balance;
        assertEquals(balance + "元", text(main, R.id.fg_tv_2));
        assertEquals("余额: " + balance + "元", text(main, R.id.fg_tv_1));
        assertEquals(balance + "元", text(main, R.id.tv_num));
        assertEquals("今日可摇9次", text(main, R.id.tv_times));
        main.findViewById(R.id.rl_2).performClick();
        // The balance is passed on as a BigDecimal extra named "num".
        assertEquals(balance, shadowOf(main).getNextStartedActivity().getSerializableExtra("num"));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the overlay removes it from the layout, not just hides it.
        assertNull(main.findViewById(R.id.rl_2));
    }

    @Test
    public void extraVideoAddsTwoShakes() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.iv_add).performClick();
        video(DialogInterface.BUTTON_POSITIVE);
        toast("增加次数成功");
        // A watched extra video adds 2 to the 10 shakes, giving 12 on screen and on the server.
        assertEquals("今日可摇12次", text(main, R.id.tv_times));
        assertEquals(12, user().times);
    }

    @Test
    public void bannerDislikedAndReloaded() throws Exception {
        MainActivity main = main();
        ViewGroup ad = main.findViewById(R.id.ll_ad);
        assertEquals(1, ad.getChildCount());
        ((ViewGroup) ad.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, ad.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(1, ad.getChildCount());
    }

    @Test
    public void rankPlacesUserByBalance() throws Exception {
        // The balance is set before main() so that the home screen and the rank request both read
        // 5.00.
        user().balance = new BigDecimal("5.00");
        MainActivity main = main();
        RankActivity rank = rank(main);
        waitFor(() -> ((RecyclerView) rank.findViewById(R.id.rv)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The seed users 12.50 and 8.80 come first.
        assertEquals("3", text(rank, R.id.tv_rank));
        assertEquals("我", ((TextView) row(rank, 2).findViewById(R.id.tv_2)).getText().toString());
        assertEquals("5.00元", ((TextView) row(rank, 2).findViewById(R.id.tv_3)).getText().toString());
        // The top row shows the rank image in place of the number text.
        assertEquals(View.VISIBLE, row(rank, 0).findViewById(R.id.iv_rank).getVisibility());
        assertEquals(View.GONE, row(rank, 0).findViewById(R.id.tv_1).getVisibility());
        rank.findViewById(R.id.ib_back).performClick();
        assertTrue(rank.isFinishing());
    }

    @Test
    public void withdrawScreenShowsOptionsAndSignCounters() throws Exception {
        WithDrawActivity activity = withDraw(main()).get();
        assertEquals("0.00元", text(activity, R.id.tv_1));
        assertEquals("已签到0天", text(activity, R.id.tv_4));
        assertEquals("第1天", text(activity, R.id.tv_5));
        option(activity, 1);
        // Option 1 gives "提现1.00元" and a requirement of 3 days. The tv tag shows only in row 0.
        assertEquals("提现1.00元", text(activity, R.id.tv_6));
        assertEquals("提现要求(连续登陆3天并视频打开)", text(activity, R.id.tv_day));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tv).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.tv).getVisibility());
    }

    @Test
    public void signInAfterWatchedVideo() throws Exception {
        WithDrawActivity activity = withDraw(main()).get();
        activity.findViewById(R.id.ll_sign).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        video(DialogInterface.BUTTON_POSITIVE);
        // A watched sign-in video moves the count to 1 and disables the button. tv_5 stays "第1天".
        waitFor(() -> text(activity, R.id.tv_4).equals("已签到1天"));
        assertEquals("已打卡", text(activity, R.id.tv_sign));
        assertFalse(activity.findViewById(R.id.ll_sign).isEnabled());
        assertEquals("第1天", text(activity, R.id.tv_5));
    }

    @Test
    public void weChatAnswerBindsAndShowsName() throws Exception {
        ActivityController<WithDrawActivity> withDraw = withDraw(main());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abcd1234";
        // A new Resp with only code set passes the ERR_OK check, so onResp goes on to the bind
        // request.
        entry.onResp(resp);
        waitFor(entry::isFinishing);
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals("微信用户abcd", intent.getStringExtra("name"));
        // Delivers the intent as CLEAR_TOP|SINGLE_TOP would, through onNewIntent of the open
        // withdraw screen.
        withDraw.newIntent(intent);
        assertEquals("微信用户abcd", text(withDraw.get(), R.id.tv_2));
        assertEquals(View.INVISIBLE, withDraw.get().findViewById(R.id.tv_3).getVisibility());
        assertTrue(BaseApplication.isIsBind() && user().bound);
    }

    @Test
    public void withdrawDebitsAndShowsInHistory() throws Exception {
        user().bound = true;
        user().name = "微信用户";
        user().balance = new BigDecimal("1.00");
        MainActivity main = main();
        WithDrawActivity activity = withDraw(main).get();
        assertEquals("微信用户", text(activity, R.id.tv_2));
        option(activity, 0);
        activity.findViewById(R.id.btn_withDraw).performClick();
        toast("提现成功");
        // Option 0 takes 0.30 from 1.00, leaving 0.70 on both screens and on the server.
        assertEquals("0.70元", text(activity, R.id.tv_1));
        assertEquals("0.70元", text(main, R.id.tv_num));
        assertEquals(new BigDecimal("0.70"), user().balance);
        // After use, option 0 is disabled and stays so when another option is chosen.
        assertFalse(row(activity, 0).findViewById(R.id.rb).isEnabled());
        option(activity, 1);
        assertFalse(row(activity, 0).findViewById(R.id.rb).isEnabled());
        assertTrue(row(activity, 1).findViewById(R.id.rb).isEnabled());

        activity.findViewById(R.id.btn_history).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        android.widget.ListView list = history.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The single history row reads "提现0.30元".
        assertEquals("提现0.30元", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void noShakesLeftShowsToastAndNoVideo() throws Exception {
        // Set before main(), so the home screen already shows 0. The tap is refused locally with
        // no video.
        user().times = 0;
        MainActivity main = main();
        main.findViewById(R.id.ib_click).performClick();
        assertEquals("次数不足!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.ib_click).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void skippedVideoGrantsNothing() throws Exception {
        MainActivity main = main();
        shake(main);
        video(DialogInterface.BUTTON_NEGATIVE);
        // Gives any request that might go out time to finish before the test checks that nothing
        // changed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.rl_2));
        assertEquals("今日可摇10次", text(main, R.id.tv_times));
        assertEquals(10, user().times);
        main.findViewById(R.id.iv_add).performClick();
        // A skipped video still allows a later extra video to succeed.
        video(DialogInterface.BUTTON_POSITIVE);
        toast("增加次数成功");
    }

    @Test
    public void failedVideoLoadReleasesDialogAndButton() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad load fails. After 100 s the progress dialog is closed, the
        // shake button is enabled again, and the error shows as a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = main();
        main.findViewById(R.id.iv_add).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shake(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(progress.isShowing());
        assertTrue(main.findViewById(R.id.ib_click).isEnabled());
        assertEquals("errorCode:-8errorMsg:network unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCodeShowsMsg() throws Exception {
        MainActivity main = main();
        // Set after the home screen loaded, so the screen still shows 10 while the server refuses
        // the claim with its msg.
        user().times = 0;
        shake(main);
        video(DialogInterface.BUTTON_POSITIVE);
        toast("今日次数已用完");
        assertEquals(View.GONE, main.findViewById(R.id.rl_2).getVisibility());
        assertEquals("今日可摇10次", text(main, R.id.tv_times));
        // After a rotation the overlay comes back without showFragment and still closes.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity again = MainActivity.getInstance();
        again.findViewById(R.id.iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.findViewById(R.id.rl_2));
    }

    @Test
    public void balanceNotLoadedRanksRefusesAndReloadsOnClaim() throws Exception {
        user().bound = true;
        MainActivity main = main();
        // Clearing num makes the balance look unloaded. Rank still opens, withdraw is refused, and
        // the next claim loads the balance again.
        main.num = null;
        RankActivity rank = rank(main);
        waitFor(() -> ((RecyclerView) rank.findViewById(R.id.rv)).getAdapter() != null);
        WithDrawActivity activity = withDraw(main).get();
        option(activity, 0);
        activity.findViewById(R.id.btn_withDraw).performClick();
        assertEquals("余额不足,无法提现", ShadowToast.getTextOfLatestToast());
        shake(main);
        video(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> main.num != null);
        assertEquals(user().balance + "元", text(main, R.id.tv_num));
    }

    @Test
    public void serverDownReleasesWithdrawButtonAndRankDialog() throws Exception {
        user().bound = true;
        user().balance = new BigDecimal("1.00");
        MainActivity main = main();
        WithDrawActivity activity = withDraw(main).get();
        option(activity, 0);
        View button = activity.findViewById(R.id.btn_withDraw);
        // BACKEND is shared across the JVM, so the finally block must clear down or later tests
        // would fail.
        BACKEND.down = true;
        try {
            button.performClick();
            assertFalse(button.isEnabled());
            waitFor(button::isEnabled);
            rank(main);
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
        } finally {
            BACKEND.down = false;
        }
    }

    @Test
    public void withdrawRefusedWithoutOptionBalanceOrSignDays() throws Exception {
        user().bound = true;
        user().balance = new BigDecimal("1.00");
        WithDrawActivity activity = withDraw(main()).get();
        View button = activity.findViewById(R.id.btn_withDraw);
        // The checks run in this order: an option is chosen, the balance covers it, then enough
        // sign-in days. No refusal changes the balance.
        button.performClick();
        assertEquals("未选择提现金额", ShadowToast.getTextOfLatestToast());
        option(activity, 2);
        button.performClick();
        assertEquals("余额不足,无法提现", ShadowToast.getTextOfLatestToast());
        option(activity, 1);
        button.performClick();
        assertEquals("签到天数不足,无法提现", ShadowToast.getTextOfLatestToast());
        assertEquals(new BigDecimal("1.00"), user().balance);
    }

    @Test
    public void notBoundRefusesWithdrawAndNeedsWeChat() throws Exception {
        WithDrawActivity activity = withDraw(main()).get();
        activity.findViewById(R.id.btn_withDraw).performClick();
        assertEquals("未绑定微信", ShadowToast.getTextOfLatestToast());
        // Tapping tv_3 starts WeChat auth, which is refused because Robolectric has no WeChat app
        // installed.
        activity.findViewById(R.id.tv_3).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }
}
