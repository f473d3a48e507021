/*
 * Each test opens the screen through RentaDexManager.login as a game would and drives it with
 * clicks and typed text. It then checks what reaches the game's listener, the toasts shown, the
 * saved accounts and the screen in the container. HTTP results arrive through the paused main
 * looper, so the waits idle it while polling.
 */
package com.rentadex.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentadex.sdk.LoginCallBackData;
import com.rentadex.sdk.R;
import com.rentadex.sdk.RentaDexActivity;
import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.stubs.AccountServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The SDK's login screen, opened as a game opens it, against the stand-in account server.
@RunWith(RobolectricTestRunner.class)
public class LoginViewFragmentTest {
    /**
     * Holds one entry per listener call; an empty list means the game heard nothing.
     */
    private final List<LoginCallBackData> results = new CopyOnWriteArrayList<>();
    private AccountServer server;
    private RentaDexActivity activity;
    private LoginViewFragment fragment;

    @Before
    public void openLoginScreen() throws Exception {
        // The current-user statics outlive a test. If they were left set, the next screen would
        // open filled with an earlier test's user.
        HXUserData.s_curUserName = HXUserData.s_curPassword = HXUserData.s_curAccountType = HXUserData.s_curUserId = null;
        server = new AccountServer();
        open();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // This replaces the manager's static URL and listener, so a second open still sends its
        // results to this list.
        RentaDexManager.login(game, server.getUrl(), (code, msg, data) -> results.add(data));
        // Under Robolectric, login only records the started Intent; building RentaDexActivity from
        // that Intent plays the launch.
        activity = Robolectric.buildActivity(RentaDexActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The login view is the fragment that onCreate added to the container.
        fragment = (LoginViewFragment) activity.getFragmentManager().findFragmentById(R.id.rentadex_activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and runs what was posted to the main
        // looper each round. The assert fails on time-out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Clicks the view and gives the text of the toast that follows.
    private String clickForToast(int id) throws InterruptedException {
        // Counting first means only a toast shown after this click ends the wait, whether it comes
        // at once or after an HTTP round trip.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void fill(String name, String password) {
        ((EditText) activity.findViewById(R.id.rentadex_login_edit_user)).setText(name);
        ((EditText) activity.findViewById(R.id.rentadex_login_edit_password)).setText(password);
    }

    @Test
    public void loginHandsUserAndSessionToGameAndSavesAccount() throws Exception {
        // The game gets the server's numeric user id as a string.
        int userId = server.addAccount("bob", "pw-bob");
        fill("bob", "pw-bob");
        activity.findViewById(R.id.rentadex_login_btn_submit).performClick();
        // Waits for the HTTP result to pass through the main looper to the listener.
        waitUntil(() -> !results.isEmpty());

        assertEquals(String.valueOf(userId), results.get(0).userId);
        assertTrue(results.get(0).sessionId.length() > 0);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.rentadex_loginview_loginsuccess), ShadowToast.getTextOfLatestToast());
        // Index 0 is the newest entry, and the stored Base64 password decodes back to the one
        // typed.
        HXUserData saved = HXUtil.getInstance().getUserDataList(activity).get(0);
        assertEquals("bob", saved.userName);
        assertEquals("pw-bob", saved.GetSrcPassword());
    }

    @Test
    public void refusedLoginsShowTheirToasts() throws Exception {
        // An empty password is refused before any request is sent: a toast appears and no wait
        // dialog.
        fill("bob", "");
        assertEquals(activity.getString(R.string.rentadex_loginview_empty), clickForToast(R.id.rentadex_login_btn_submit));
        assertNull(ShadowDialog.getLatestDialog());

        fill("nobody", "pw");
        // Unknown account and wrong password come back as different ret values, and each is
        // expected to show its own toast.
        assertEquals(activity.getString(R.string.rentadex_loginview_accountnotexist), clickForToast(R.id.rentadex_login_btn_submit));
        server.addAccount("bob", "pw-bob");
        fill("bob", "wrong");
        assertEquals(activity.getString(R.string.rentadex_telephone_passwordwrong), clickForToast(R.id.rentadex_login_btn_submit));

        // With the server down the request fails with code -1, so only the start of each toast is
        // checked.
        server.stop();
        assertTrue(clickForToast(R.id.rentadex_login_btn_submit).startsWith(activity.getString(R.string.rentadex_loginview_unkownerror)));
        assertTrue(clickForToast(R.id.rentadex_login_text_fast_register).startsWith(activity.getString(R.string.rentadex_loginview_regfail)));
        // No failure reached the game's listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void fastRegisterSavesTheAccountAndLogsIn() throws Exception {
        activity.findViewById(R.id.rentadex_login_text_fast_register).performClick();
        // The server makes up the account name and password.
        waitUntil(() -> !results.isEmpty());

        assertTrue(results.get(0).userId != null);
        HXUserData saved = HXUtil.getInstance().getUserDataList(activity).get(0);
        // The test expects the made-up account to be filled into both fields and saved as the
        // newest entry.
        assertEquals(text(R.id.rentadex_login_edit_user), saved.userName);
        assertEquals(text(R.id.rentadex_login_edit_password), saved.GetSrcPassword());

        // Called directly on the test's thread with a ret of 1 and no HTTP, so the toast shows at
        // once.
        fragment.regCallback(0, "{\"ret\":1,\"msg\":\"already registered\"}");
        assertEquals(activity.getString(R.string.rentadex_loginview_accountAlreadyReg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrowListsSavedAccountsNewestFirstAndFillsThePickedOne() {
        // Saved in this order, so the list shows second and then first; neither is made current
        // here.
        HXUtil.getInstance().saveUserData(activity, "first", "pw-1", HXUtil.s_account_type_rentadex);
        HXUtil.getInstance().saveUserData(activity, "second", "pw-2", HXUtil.s_account_type_tourist);
        activity.findViewById(R.id.rentadex_login_layout_arrow).performClick();

        // The arrow opens a popup whose ListView rows are maps keyed by
        // rentadex_login_list_user_name.
        ListView list = (ListView) fragment.m_popWindow.getContentView();
        assertEquals("second", ((Map<?, ?>) list.getAdapter().getItem(0)).get("rentadex_login_list_user_name"));
        assertEquals("first", ((Map<?, ?>) list.getAdapter().getItem(1)).get("rentadex_login_list_user_name"));
        // Picking row 1 fills the fields with first and its plain password, and makes its type
        // current.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("first", text(R.id.rentadex_login_edit_user));
        assertEquals("pw-1", text(R.id.rentadex_login_edit_password));
        assertEquals(HXUtil.s_account_type_rentadex, HXUserData.s_curAccountType);
    }

    @Test
    public void resetUserFillsNewestSavedAccountOrClears() {
        // Robolectric starts each test with empty preferences, so with nothing saved resetUser
        // clears what was typed.
        fill("typed", "typed-pw");
        fragment.resetUser();
        assertEquals("", text(R.id.rentadex_login_edit_user));
        assertEquals("", text(R.id.rentadex_login_edit_password));

        HXUtil.getInstance().saveUserData(activity, "first", "pw-1", HXUtil.s_account_type_rentadex);
        HXUtil.getInstance().saveUserData(activity, "second", "pw-2", HXUtil.s_account_type_rentadex);
        // With two accounts saved, the newest one fills the fields.
        fragment.resetUser();
        assertEquals("second", text(R.id.rentadex_login_edit_user));
        assertEquals("pw-2", text(R.id.rentadex_login_edit_password));
    }

    @Test
    public void opensFilledWithCurrentUser() {
        // setCurrent fills the statics. open() then builds a new screen, which the test expects to
        // start from those values.
        HXUtil.getInstance().saveUserData(activity, "alice", "secret", HXUtil.s_account_type_rentadex, true);
        open();
        assertEquals("alice", text(R.id.rentadex_login_edit_user));
        assertEquals("secret", text(R.id.rentadex_login_edit_password));
    }

    @Test
    public void eyeShowsAndHidesPassword() {
        EditText password = activity.findViewById(R.id.rentadex_login_edit_password);
        // The password starts hidden. The first click shows it and relabels the eye with the hide
        // text, and the second click undoes both.
        activity.findViewById(R.id.rentadex_login_layout_eye).performClick();
        assertEquals(activity.getString(R.string.rentadex_loginview_hide), text(R.id.rentadex_login_text_eye));
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.rentadex_login_layout_eye).performClick();
        assertEquals(activity.getString(R.string.rentadex_loginview_show), text(R.id.rentadex_login_text_eye));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void linksPutTheirScreensInTheContainer() {
        int[] links = {R.id.rentadex_register_btn_submit, R.id.rentadex_login_text_modify_password,
                R.id.rentadex_login_bind_telephone, R.id.rentadex_login_text_forget_pw};
        Class<?>[] screens = {RegisterViewFragment.class, ModifyPasswordViewFragment.class,
                BindTelephoneViewFragment.class, ResetPasswordViewFragment.class};
        for (int i = 0; i < links.length; i++) {
            // Every link is on the login view, so each round needs the pop below before the next
            // click.
            activity.findViewById(links[i]).performClick();
            // Idling runs the replace transaction that the click committed.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.rentadex_activity);
            assertEquals(screens[i], shown.getClass());
            // Back, as the platform Activity takes it: the login screen comes back from the back stack.
            assertTrue(activity.getFragmentManager().popBackStackImmediate());
        }
    }

    @Test
    public void localDeviceIdOnceReadPhoneStateIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("imei-7");
        assertEquals("imei-7", fragment.getLocalDeviceId(activity));
    }
}
