/*
 * Tests the main menu and the screens it leads to: which screen each button starts and when
 * buttons are hidden, the language choice with its restart prompt, the quit prompt on back, the
 * membership profile with its date picker, the password change and the update screen. Screens are
 * opened directly with open or after loginAs, and a click is judged by the intent it started;
 * answers to confirmation screens are handed back with receiveResult. Calling the application's
 * onCreate again plays the restart after a language change.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyreren.tmark.widget.CustomDatePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuJobsTest extends AppTest {

    /**
     * Returns the class of the screen a click started without opening it; started consumes the
     * intent, so the next click is judged on its own.
     */
    private String clickAndFollow(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        return started(from).getComponent().getClassName();
    }

    @Test
    public void menuButtonsOpenTheirScreens() throws Exception {
        // NFC hardware is reported present for this test.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        loginAs("alice@example.com", "alice-pass");
        // A fresh menu, opened after the login has stored the member.
        MenuActivity menu = open(MenuActivity.class);
        assertEquals(MySelectionActivity.class.getName(), clickAndFollow(menu, R.id.my_selection_btn));
        assertEquals(MyCollectionActivity.class.getName(), clickAndFollow(menu, R.id.my_collection_btn));
        // The collection click also sets a flag in its own preference file.
        assertTrue(app().getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad", 0)
                .getBoolean("mycollection-loadfrommenu", false));
        assertEquals(MembershipInfo.class.getName(), clickAndFollow(menu, R.id.member_info_btn));
        assertEquals(ScanQRCodeAuthorizationActivity.class.getName(), clickAndFollow(menu, R.id.authorization_btn));
        assertEquals(AutoUpdateAlert.class.getName(), clickAndFollow(menu, R.id.auto_update_btn));
    }

    @Test
    public void membershipInfoAndAuthorizationAreHiddenWhenTheyCannotWork() throws Exception {
        // No NFC hardware and not a native login together hide both buttons.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        TMarkApplication.isNativeLogin = false;
        MenuActivity menu = open(MenuActivity.class);
        assertEquals(View.GONE, menu.findViewById(R.id.member_info_btn).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.authorization_btn).getVisibility());
    }

    @Test
    public void choosingALanguageStoresItAndAsksToRestart() throws Exception {
        // Parallel arrays: the button at i gives the locale string at i.
        int[] buttons = {R.id.radio_lang_zh_tw, R.id.radio_lang_zh_cn, R.id.radio_lang_en};
        String[] api = {"zh-tw", "zh-cn", "en"};
        for (int i = 0; i < buttons.length; i++) {
            MenuActivity menu = open(MenuActivity.class);
            ((RadioButton) menu.findViewById(buttons[i])).setChecked(true);
            // The restart prompt is checked for the first two choices only.
            if (i < 2) {
                Intent ask = started(menu);
                assertEquals(menu.getString(R.string.msg_update_lang), ask.getStringExtra("msg"));
            }
            // the restart: the application builds the stored locale again
            ((TMarkApplication) TMarkApplication.getContext()).onCreate();
            assertEquals(api[i], TMarkApplication.getLocaleApiString());
        }
        // The last choice is the one left stored under key_lang.
        assertEquals("en", prefs().getString(app().getString(R.string.key_lang), null));
    }

    @Test
    public void cancellingTheLanguageRestartKeepsTheOldLanguage() throws Exception {
        // The app starts in English, so choosing Simplified Chinese is a change that asks for a
        // restart.
        TMarkApplication.setLocale(Locale.ENGLISH);
        MenuActivity menu = open(MenuActivity.class);
        ((RadioButton) menu.findViewById(R.id.radio_lang_zh_cn)).setChecked(true);
        // Cancelling the prompt puts the English button back and leaves the locale as it was.
        shadowOf(menu).receiveResult(started(menu), Activity.RESULT_CANCELED, null);
        assertTrue(((RadioButton) menu.findViewById(R.id.radio_lang_en)).isChecked());
        assertEquals("en", TMarkApplication.getLocaleApiString());
    }

    @Test
    public void backOnTheMenuAsksBeforeQuitting() throws Exception {
        MenuActivity menu = open(MenuActivity.class);
        menu.onBackPressed();
        Intent ask = started(menu);
        assertEquals(menu.getString(R.string.txt_confirm_quit), ask.getStringExtra("msg"));
        // The "listener" extra tells the alert to show yes and no.
        assertEquals("replaceWithYesNo", ask.getStringExtra("listener"));
        shadowOf(menu).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // Cancelling the prompt keeps the menu open.
        assertFalse(menu.isFinishing());
    }

    /** A user's scroll: the value changes and the picker tells its listener. */
    private static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not notify the listener, so the scroll's callback is called by hand.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void membershipInfoShowsTheProfileAndSavesTheChanges() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        MembershipInfo info = open(MembershipInfo.class);
        TextView email = (TextView) info.findViewById(R.id.email);
        // The profile arrives from the server in the background.
        waitFor(() -> "alice@example.com".equals(email.getText().toString()));

        info.findViewById(R.id.dob).performClick();
        Intent pick = started(info);
        CustomDatePicker picker = open(CustomDatePicker.class, pick);
        scroll((NumberPicker) picker.findViewById(R.id.year), 1990);
        scroll((NumberPicker) picker.findViewById(R.id.month), 5);
        // Year 1990, month 5 and day 17 come back as the zero-padded "1990-05-17".
        scroll((NumberPicker) picker.findViewById(R.id.date), 17);
        picker.ok(null);
        shadowOf(info).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1990-05-17", ((TextView) info.findViewById(R.id.dob)).getText().toString());

        ((Spinner) info.findViewById(R.id.location_sp)).setSelection(1);
        ((Spinner) info.findViewById(R.id.gender_sp)).setSelection(2);
        // ok sends the profile and finishes the screen once the server has answered.
        info.ok(null);
        waitFor(info::isFinishing);

        // A new screen reads the date and both spinner positions back from the server.
        MembershipInfo again = open(MembershipInfo.class);
        waitFor(() -> "1990-05-17".equals(((TextView) again.findViewById(R.id.dob)).getText().toString()));
        assertEquals(1, ((Spinner) again.findViewById(R.id.location_sp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.gender_sp)).getSelectedItemPosition());

        ((EditText) again.findViewById(R.id.email)).setText("alice@");
        again.ok(null);
        // An address without a domain is refused with an alert.
        assertEquals(again.getString(R.string.error_invalid_email), alert(again));
    }

    @Test
    public void datePickerOffersTheDaysOfTheStoredMonth() throws Exception {
        Intent intent = new Intent(app(), CustomDatePicker.class).putExtra("dob", "1990-02-15");
        CustomDatePicker picker = open(CustomDatePicker.class, intent);
        // February 1990 is not a leap year, so the day picker stops at 28.
        assertEquals(28, ((NumberPicker) picker.findViewById(R.id.date)).getMaxValue());
    }

    @Test
    public void datePickerGivesNoYearAsMonthAndDay() throws Exception {
        Intent intent = new Intent(app(), CustomDatePicker.class).putExtra("dob", "03-07");
        CustomDatePicker picker = open(CustomDatePicker.class, intent);
        NumberPicker year = (NumberPicker) picker.findViewById(R.id.year);
        // The displayed values are indexed from the minimum, so value - minValue finds the label
        // of the current year.
        assertEquals("----", year.getDisplayedValues()[year.getValue() - year.getMinValue()]);
        picker.ok(null);
        // With no year chosen, ok returns the stored "03-07" as it was.
        assertEquals("03-07", shadowOf(picker).getResultIntent().getStringExtra("date"));
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndTheNewOneThenWorksAtLogin() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        ChangePassword change = open(ChangePassword.class);
        EditText current = (EditText) change.findViewById(R.id.password);
        EditText next = (EditText) change.findViewById(R.id.new_password);
        change.ok(null);
        // Both fields empty gives the empty-input alert.
        assertEquals(change.getString(R.string.error_input_empty), alert(change));

        current.setText("wrong");
        next.setText("alice-new");
        change.ok(null);
        // A wrong current password gives the failure alert and changes nothing.
        assertEquals(change.getString(R.string.txt_change_password_fail), alert(change));

        current.setText("alice-pass");
        change.ok(null);
        waitFor(change::isFinishing);
        // loginAs asserts that the menu opens, so this passes only if the new password works.
        loginAs("alice@example.com", "alice-new");
    }

    @Test
    public void autoUpdateScreenClosesWithOkAndCancel() throws Exception {
        AutoUpdateAlert ok = open(AutoUpdateAlert.class);
        ok.ok(null);
        assertTrue(ok.isFinishing());
        // ok finishes with RESULT_OK and cancel with RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        AutoUpdateAlert cancel = open(AutoUpdateAlert.class);
        cancel.cancel(null);
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }
}
