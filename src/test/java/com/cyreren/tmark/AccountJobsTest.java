/*
 * Runs the account screens end to end under Robolectric against the test server that AppTest
 * holds. Tests open activities, act on their views or call their click methods with null, and then
 * read the next started intent or the alert shown. Stored preferences carry state from one screen
 * to the next, so several tests start later screens without passing through the earlier ones.
 * loginAs logs a member in for the tests that need a session.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyreren.tmark.view.VerticalPager;
import com.cyreren.tmark.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {

    @Test
    public void landingShowsThePagerAndEnterRoutesByTheTermsAgreement() throws Exception {
        MainActivity main = open(MainActivity.class);
        TextView title = (TextView) ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("T Mark", title.getText().toString());
        VerticalPager pager = (VerticalPager) main.findViewById(R.id.main);
        assertEquals(3, pager.getChildCount());
        assertEquals(3, ((VerticalPager) main.findViewById(R.id.landing_row)).getChildCount());
        // A height above 0 proves each info page was measured and laid out, not only attached.
        for (int page : new int[]{R.id.info_1, R.id.info_2, R.id.info_3, R.id.info_4, R.id.info_5}) {
            assertTrue(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(page).getView().getHeight() > 0);
        }
        assertEquals("1.0.0", ((TextView) main.findViewById(R.id.version_no)).getText().toString());

        main.openLogin(null);
        assertEquals(TermsAndConditionsActivity.class.getName(), started(main).getComponent().getClassName());

        prefs().edit().putBoolean(main.getString(R.string.key_tnc_agree), true).commit();
        main.openLogin(null);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerMinorVersionOnTheServerForcesTheUpdate() throws Exception {
        // The installed version shows as 1.0.0, so a server at 1.1.0 is a newer minor version, and
        // openLogin shows the alert instead of moving on.
        server.setAppVersion("1.1.0");
        MainActivity main = open(MainActivity.class);
        main.openLogin(null);
        Intent alert = started(main);
        assertEquals(AlertMessageActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("forceUpdate", alert.getStringExtra("listener"));

        // versions compare by number: 1.10.0 is newer than 1.9.0
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9.0";
        server.setAppVersion("1.10.0");
        main.openLogin(null);
        assertEquals("forceUpdate", started(main).getStringExtra("listener"));
    }

    /**
     * The zh-rCN qualifier makes the device locale mainland Chinese. The first launch stores CN,
     * and running onCreate again has to read it back and give the API locale zh-cn.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void aFirstLaunchInMainlandChineseKeepsTheRegionForTheNextStart() throws Exception {
        assertEquals("CN", prefs().getString(app().getString(R.string.key_lang_country), null));
        ((TMarkApplication) app()).onCreate();
        assertEquals("zh-cn", TMarkApplication.getLocaleApiString());
    }

    @Test
    public void swipingTheLandingPagerChangesTheBackground() throws Exception {
        MainActivity main = open(MainActivity.class);
        VerticalPager pager = (VerticalPager) main.findViewById(R.id.main);
        float x = pager.getWidth() / 2f;
        float from = pager.getHeight() * 0.8f;
        float to = pager.getHeight() * 0.1f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, to, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, to, 0));
        // Idles the main looper long enough for the 300 ms snap and whatever follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // the bottom page: doTransition swaps in its background
        assertEquals(R.drawable.fragment_into_5, shadowOf(main.findViewById(R.id.main).getBackground()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.main).getBackground() instanceof TransitionDrawable);
    }

    @Test
    public void termsNeedTheTickBeforeNextOpensTheLogin() throws Exception {
        TermsAndConditionsActivity terms = open(TermsAndConditionsActivity.class);
        assertEquals("file:///android_asset/tnc.html", shadowOf((WebView) terms.findViewById(R.id.tnc_content)).getLastLoadedUrl());
        Button next = (Button) terms.findViewById(R.id.next_button);
        assertFalse(next.isEnabled());

        ((CheckBox) terms.findViewById(R.id.tnc_agreement)).setChecked(true);
        assertTrue(next.isEnabled());
        terms.next(next);
        // Next stores the agreement, which the landing test shows routes later launches straight
        // to login.
        assertTrue(prefs().getBoolean(terms.getString(R.string.key_tnc_agree), false));
        assertEquals(LoginActivity.class.getName(), started(terms).getComponent().getClassName());
    }

    @Test
    public void emailLoginOpensTheMenuAndStoresTheSession() throws Exception {
        // The alice session stores member M1001, a Bearer access token and a refresh token, and
        // marks the login as native.
        loginAs("alice@example.com", "alice-pass");
        assertEquals("M1001", memberId());
        assertEquals("Bearer", prefs().getString(app().getString(R.string.key_access_token_type), null));
        assertTrue(prefs().contains(app().getString(R.string.key_refresh_token)));
        assertTrue(TMarkApplication.isNativeLogin);
    }

    @Test
    public void loginAsAnotherMemberDropsThePreviousSessionEvenWhenItsIdHoldsTheNewOne() throws Exception {
        // The old id M10012 begins with the new M1001, so only an exact comparison of the ids
        // treats it as another member and deletes its document.
        prefs().edit().putString(app().getString(R.string.key_member_id), "M10012").commit();
        // An empty document gives the old member something in the local database to remove.
        TMarkApplication.getDatabaseInstance().getDocument("M10012").putProperties(new java.util.HashMap<String, Object>());
        loginAs("alice@example.com", "alice-pass");
        assertNull(TMarkApplication.getDatabaseInstance().getExistingDocument("M10012"));
    }

    @Test
    public void emailLoginRefusesAWrongPasswordAndAnEmptyField() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("alice@example.com");
        login.login(null);
        assertEquals(login.getString(R.string.error_input_empty), alert(login));

        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.login(null);
        assertEquals(login.getString(R.string.error_login_fail), alert(login));
        assertNull(memberId());
    }

    @Test
    public void signUpLeadsToTheEmailVerification() throws Exception {
        // alice is already registered, so her sign-up fails and no password is kept. carol's
        // sign-up succeeds and logs in, and since carol is not yet verified the app goes to
        // validation.
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("carol-pass");
        login.signUp(null);
        assertEquals(login.getString(R.string.txt_sign_up_fail), alert(login));
        assertNull(prefs().getString(app().getString(R.string.key_password), null));

        ((EditText) login.findViewById(R.id.email)).setText("carol@example.com");
        login.signUp(null);
        ValidationActivity validation = follow(login, ValidationActivity.class);

        EditText code = (EditText) validation.findViewById(R.id.validation_code);
        // A wrong code fails. Resending replaces the code on the server, and only the newest code
        // verifies.
        code.setText("not-the-code");
        validation.submit(null);
        assertEquals(validation.getString(R.string.fail_verify), alert(validation));

        String first = server.verificationCode("carol@example.com");
        validation.resend(null);
        assertEquals(validation.getString(R.string.resend_finish), alert(validation));
        assertNotEquals(first, server.verificationCode("carol@example.com"));

        code.setText(server.verificationCode("carol@example.com"));
        validation.submit(null);
        Intent success = started(validation);
        assertEquals(validation.getString(R.string.success_verify), success.getStringExtra("msg"));
        // Answering the success alert with RESULT_OK lets validation go on to the menu.
        shadowOf(validation).receiveResult(success, Activity.RESULT_OK, null);
        assertEquals(MenuActivity.class.getName(), started(validation).getComponent().getClassName());
    }

    @Test
    public void passwordResetAnswersForAKnownAndAnUnknownAddress() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        EditText email = (EditText) login.findViewById(R.id.email);
        email.setText("alice@example.com");
        login.resetPassword(null);
        assertEquals(login.getString(R.string.txt_reset_password_success), alert(login));

        email.setText("nobody@example.com");
        login.resetPassword(null);
        assertEquals(login.getString(R.string.txt_reset_password_fail), alert(login));
    }

    @Test
    public void cardLoginOpensTheMenuOnceTheGuestTokenDialogIsGone() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.ctfLogin(null);
        LoginCTFMemberActivity card = follow(login, LoginCTFMemberActivity.class);
        // The card screen opens with the guest-token dialog showing; the fields are filled only
        // after it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) card.findViewById(R.id.cardNo)).setText("8000123456");
        ((EditText) card.findViewById(R.id.password)).setText("1234");
        card.findViewById(R.id.send_button).performClick();
        assertEquals(MenuActivity.class.getName(), started(card).getComponent().getClassName());
        // A card login leaves the session marked as not native.
        assertFalse(TMarkApplication.isNativeLogin);
    }

    @Test
    public void weChatLoginRunsThroughWeChatAndItsTokenToTheMenu() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.weChatLogin(null);
        // the WeChat app answers by starting the app's entry screen
        Intent fromWeChat = shadowOf((android.app.Application) TMarkApplication.getContext()).getNextStartedActivity();
        // WXEntryActivity receives the intent sent on WeChat's behalf and must finish before the
        // login screen moves on to the menu.
        WXEntryActivity entry = open(WXEntryActivity.class, fromWeChat);
        waitFor(entry::isFinishing);

        assertEquals(MenuActivity.class.getName(), started(login).getComponent().getClassName());
        assertFalse(TMarkApplication.isNativeLogin);
        // The login type is stored as wechat, so auto-login takes this path the next time.
        assertEquals("wechat", prefs().getString(app().getString(R.string.key_login_type), null));

        // the same answer again: WeChat refuses the used code
        WXEntryActivity twice = open(WXEntryActivity.class, fromWeChat);
        // The entry screen shows the refusal itself and then closes.
        assertEquals(twice.getString(R.string.error_login_fail), alert(twice));
        assertTrue(twice.isFinishing());
    }

    @Test
    public void autoLoginLogsInAgainByItselfForEmailAndCard() throws Exception {
        // Ticking the box before login stores the auto-login flag, so the second LoginActivity
        // logs bob in without a click.
        LoginActivity login = open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
        ((EditText) login.findViewById(R.id.email)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("bob-pass");
        login.login(null);
        started(login);

        LoginActivity again = open(LoginActivity.class);
        assertEquals(MenuActivity.class.getName(), started(again).getComponent().getClassName());

        // Switching the stored type to ctfLogin, with a card number and password, makes the third
        // screen open the card screen, which logs in as M1003 by itself.
        prefs().edit().putString(app().getString(R.string.key_login_type), "ctfLogin")
                .putString(app().getString(R.string.key_ctf_card), "8000123456")
                .putString(app().getString(R.string.key_ctf_password), "1234").commit();
        LoginActivity third = open(LoginActivity.class);
        LoginCTFMemberActivity card = follow(third, LoginCTFMemberActivity.class);
        assertEquals(MenuActivity.class.getName(), started(card).getComponent().getClassName());
        assertEquals("M1003", memberId());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        String expired = prefs().getString(app().getString(R.string.key_access_token), null);
        // An expiry time of 1 ms after the epoch is long past, so opening the menu has to refresh
        // the token, and the new expiry lies in the future.
        prefs().edit().putLong(app().getString(R.string.key_access_token_expire_time), 1).commit();
        open(MenuActivity.class);
        waitFor(() -> !expired.equals(prefs().getString(app().getString(R.string.key_access_token), null)));
        assertTrue(prefs().getLong(app().getString(R.string.key_access_token_expire_time), 0) > System.currentTimeMillis());

        // The server does not know this refresh token and refuses it, which logs the member out
        // and returns to the login screen.
        prefs().edit().putLong(app().getString(R.string.key_access_token_expire_time), 1)
                .putString(app().getString(R.string.key_refresh_token), "unknown").commit();
        MenuActivity menu = open(MenuActivity.class);
        assertEquals(LoginActivity.class.getName(), started(menu).getComponent().getClassName());
        assertNull(memberId());
    }

    @Test
    public void logoutClearsTheMemberAndTheLocalDatabase() throws Exception {
        MenuActivity menu = loginAs("alice@example.com", "alice-pass");
        menu = open(MenuActivity.class);
        // The member's document has to exist before logout so that its removal can be checked.
        TMarkApplication.getDatabaseInstance().getDocument("M1001").putProperties(new java.util.HashMap<String, Object>());
        menu.logout(null);
        Intent intent = started(menu);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Logout starts the login screen with CLEAR_TOP set, and both the member id and the local
        // document are gone.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(memberId());
        assertNull(TMarkApplication.getDatabaseInstance().getExistingDocument("M1001"));
    }
}
