/*
 * Robolectric tests that drive the account screens through the real activities: registration,
 * login, password reset, logout, the version check and feedback, each against the local server
 * reached through Host.server(). Helpers navigate from the preview screen into settings and login,
 * type into fields and wait with Host.await for asynchronous replies, and read the SMS codes
 * straight from the server with lastCode. The tests check on-screen error text, toasts, saved
 * preferences and EGlobal.currentUser. Order matters: a code must be requested before it can be
 * read, and a number must be registered before it can log in.
 */
package com.minotro.magicaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.standin.AccountServer;
import com.minotro.magicaca.start.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountTest {
    /**
     * The first test shows that a second registration of this number fails, so each test that
     * needs an account registers it through the register helper.
     */
    private static final String PHONE = "13800000001";

    private static Activity loginPage() {
        Activity settings = Ui.menu(Ui.preview(), R.id.menu_settings);
        return Ui.menu(settings, R.id.menu_setting_login);
    }

    private static void error(Activity a, int tipsId, String expected) {
        // Server errors arrive asynchronously, so this waits for the tips view to appear before
        // reading it. Errors found by local checks are asserted directly in the tests.
        Host.await(() -> a.findViewById(tipsId).getVisibility() == View.VISIBLE);
        assertEquals(expected, Ui.text(a, tipsId));
    }

    /** Registers the number through the register page, as a user would. */
    private static void register(Activity login, String phone, String password) {
        Activity page = Ui.menu(login, R.id.login_btn_register);
        Ui.type(page, R.id.register_input_phone, phone);
        // Clearing old toasts keeps the wait below from matching a success toast left by an
        // earlier request.
        ShadowToast.reset();
        Ui.menu(page, R.id.register_btn_get_code);
        Host.await(() -> page.getString(R.string.sms_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // The code is read only after the success toast, so the server has issued it by then.
        Ui.type(page, R.id.register_input_code, Host.server().lastCode(phone));
        Ui.type(page, R.id.register_input_password, password);
        Ui.type(page, R.id.register_input_password_again, password);
        page.findViewById(R.id.register_btn_submit).performClick();
        Host.await(page::isFinishing);
        // Brings the login page back to the front once the register page has finished.
        Host.front();
    }

    private static void login(Activity login, String phone, String password) {
        Ui.type(login, R.id.login_input_name, phone);
        Ui.type(login, R.id.login_input_password, password);
        login.findViewById(R.id.login_btn_login).performClick();
    }

    @Test
    public void registerChecksItsFieldsAndTheServerAcceptsANumberOnce() {
        Activity login = loginPage();
        Activity page = Ui.menu(login, R.id.login_btn_register);
        assertTrue(page instanceof RegisterActivity);
        Button getCode = page.findViewById(R.id.register_btn_get_code);
        // A seven-digit number fails the local phone check, so no code is requested.
        Ui.type(page, R.id.register_input_phone, "1380000");
        getCode.performClick();
        error(page, R.id.register_error_tips, page.getString(R.string.error_phone_input_error));

        Ui.type(page, R.id.register_input_phone, PHONE);
        getCode.performClick();
        Host.await(() -> page.getString(R.string.sms_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the button is disabled and shows a countdown number. It still reads above
        // 110 after one simulated second, so the countdown started high and is still running.
        assertFalse(getCode.isEnabled());
        Host.idleFor(1000);
        assertTrue(Integer.parseInt(getCode.getText().toString()) > 110);
        String code = Host.server().lastCode(PHONE);

        // The submit checks run in a fixed order, and each failure hides the next. The code is
        // still empty, so the code-length error shows first. With the code filled in, the
        // mismatched passwords fail. Then the five-character "short" fails the length check.
        Ui.type(page, R.id.register_input_password, "secret1");
        Ui.type(page, R.id.register_input_password_again, "secret2");
        page.findViewById(R.id.register_btn_submit).performClick();
        assertEquals(page.getString(R.string.error_register_code_length), Ui.text(page, R.id.register_error_tips));
        Ui.type(page, R.id.register_input_code, code);
        page.findViewById(R.id.register_btn_submit).performClick();
        assertEquals(page.getString(R.string.error_password_not_same), Ui.text(page, R.id.register_error_tips));
        Ui.type(page, R.id.register_input_password, "short");
        Ui.type(page, R.id.register_input_password_again, "short");
        page.findViewById(R.id.register_btn_submit).performClick();
        assertEquals(page.getString(R.string.error_password_length_error), Ui.text(page, R.id.register_error_tips));
        Ui.type(page, R.id.register_input_password, "secret1");
        Ui.type(page, R.id.register_input_password_again, "secret1");
        page.findViewById(R.id.register_btn_submit).performClick();
        Host.await(page::isFinishing);
        assertEquals(page.getString(R.string.register_success_tips), ShadowToast.getTextOfLatestToast());

        // Back on the login page, asking again for a code for the registered number gets server
        // error 103.
        assertTrue(Host.front() == login);
        Activity again = Ui.menu(login, R.id.login_btn_register);
        Ui.type(again, R.id.register_input_phone, PHONE);
        again.findViewById(R.id.register_btn_get_code).performClick();
        error(again, R.id.register_error_tips, again.getString(R.string.error_103));
    }

    @Test
    public void registerAndANewPasswordShowTheServerErrorWhenTheServerIsDown() {
        Activity login = loginPage();
        Activity register = Ui.menu(login, R.id.login_btn_register);
        Ui.type(register, R.id.register_input_phone, PHONE);
        Ui.type(register, R.id.register_input_code, "1234");
        Ui.type(register, R.id.register_input_password, "secret1");
        Ui.type(register, R.id.register_input_password_again, "secret1");
        // All fields pass the local checks, so stopping the server makes the submit fail only at
        // the network step. Both the register and the forgot-password pages show this as
        // error_server_error.
        Host.server().stop();
        register.findViewById(R.id.register_btn_submit).performClick();
        error(register, R.id.register_error_tips, register.getString(R.string.error_server_error));

        // Finishing the register page returns the login page to the front, so the forgot page
        // opens from it.
        register.finish();
        Host.front();
        Activity forgot = Ui.menu(login, R.id.login_btn_forgot);
        Ui.type(forgot, R.id.findpwd_input_phone, PHONE);
        Ui.type(forgot, R.id.findpwd_input_code, "1234");
        Ui.type(forgot, R.id.findpwd_input_password, "secret2");
        Ui.type(forgot, R.id.findpwd_input_password_again, "secret2");
        forgot.findViewById(R.id.findpwd_btn_submit).performClick();
        error(forgot, R.id.findpwd_error_tips, forgot.getString(R.string.error_server_error));
    }

    @Test
    public void loginFromSettingsChecksTheFieldsAndShowsTheUser() {
        Activity login = loginPage();
        register(login, PHONE, "secret1");
        // "1380" fails the phone format and "12345" (five characters) fails the password length,
        // both without a request. A well-formed wrong password reaches the server and gets error
        // 102.
        login(login, "1380", "secret1");
        assertEquals(login.getString(R.string.error_phone_input_error), Ui.text(login, R.id.login_error_tips));
        login(login, PHONE, "12345");
        assertEquals(login.getString(R.string.error_password_length_error), Ui.text(login, R.id.login_error_tips));
        login(login, PHONE, "wrong-one");
        error(login, R.id.login_error_tips, login.getString(R.string.error_102));

        login(login, PHONE, "secret1");
        Host.await(login::isFinishing);
        Activity settings = Host.front();
        assertTrue(settings instanceof SettingsActivity);
        // A successful login sets EGlobal.currentUser and stores the name and password in the
        // "magicaca" preferences. Settings then shows the user, shows logout and hides login.
        assertEquals(PHONE, EGlobal.currentUser.name);
        assertEquals(PHONE, settings.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("prop_user_name", ""));
        assertEquals("secret1", settings.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("prop_user_pwd", ""));
        assertEquals(PHONE, Ui.text(settings.findViewById(R.id.menu_setting_user), R.id.setting_item_right_label));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.menu_setting_logout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.menu_setting_login).getVisibility());
    }

    @Test
    public void aNewPasswordFromTheForgotPageReplacesTheOldOne() {
        Activity login = loginPage();
        register(login, PHONE, "secret1");
        Activity page = Ui.menu(login, R.id.login_btn_forgot);
        assertTrue(page instanceof FindPwdActivity);
        Ui.type(page, R.id.findpwd_input_phone, PHONE);
        page.findViewById(R.id.findpwd_btn_get_code).performClick();
        Host.await(() -> page.getString(R.string.sms_send_success).equals(ShadowToast.getTextOfLatestToast()));
        Ui.type(page, R.id.findpwd_input_code, Host.server().lastCode(PHONE));
        Ui.type(page, R.id.findpwd_input_password, "secret2");
        Ui.type(page, R.id.findpwd_input_password_again, "secret2");
        page.findViewById(R.id.findpwd_btn_submit).performClick();
        Host.await(page::isFinishing);
        assertEquals(page.getString(R.string.findpwd_modify_success), ShadowToast.getTextOfLatestToast());

        Host.front();
        // After the reset, the old password is refused with error 102 and only the new one logs
        // in.
        login(login, PHONE, "secret1");
        error(login, R.id.login_error_tips, login.getString(R.string.error_102));
        login(login, PHONE, "secret2");
        Host.await(login::isFinishing);
    }

    @Test
    public void theMainScreenLogsTheStoredUserInAndLogoutInSettingsForgetsThem() {
        Activity login = loginPage();
        register(login, PHONE, "secret1");
        Context prefs = login.getApplicationContext();
        // commit() writes synchronously, so MainActivity finds the credentials when it starts.
        // currentUser is cleared so the wait below proves that MainActivity logged in from the
        // preferences.
        prefs.getSharedPreferences("magicaca", Context.MODE_PRIVATE).edit()
                .putString("prop_user_name", PHONE).putString("prop_user_pwd", "secret1").commit();
        EGlobal.currentUser = null;

        Activity main = Host.start(MainActivity.class, new Intent(prefs, MainActivity.class));
        Host.await(() -> EGlobal.currentUser != null);
        assertEquals(PHONE, EGlobal.currentUser.name);

        Activity settings = Ui.menu(main, R.id.menu_settings);
        settings.findViewById(R.id.menu_setting_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the logout dialog with its positive button. Logout writes empty strings rather
        // than removing the keys, because the "x" default would otherwise come back.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(EGlobal.currentUser);
        assertEquals("", prefs.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("prop_user_name", "x"));
        assertEquals("", prefs.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("prop_user_pwd", "x"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.menu_setting_login).getVisibility());
    }

    @Test
    public void aNewerAndroidVersionOffersTheDownloadAndAnEqualOneDoesNot() throws Exception {
        // Opens the scan screen first so its skip button is on the front activity.
        Ui.scanScreen();
        Path newer = Files.createTempFile("versions", ".json");
        // The list holds an iOS entry and an Android entry at 1.1. Only the Android one should
        // produce the offer, whose message is the version wrapped between update_before and
        // update_after.
        Files.writeString(newer, "[{\"os\":\"iOS\",\"version\":\"9.0\",\"download\":\"http://127.0.0.1/ios\",\"available\":1},"
                + "{\"os\":\"Android\",\"version\":\"1.1\",\"download\":\"http://127.0.0.1/magicaca-1.1.apk\",\"available\":1}]");
        Host.server().useVersions(newer);
        Activity main = Ui.menu(Host.front(), R.id.scan_btn_skip);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_before) + "1.1" + main.getString(R.string.update_after),
                shadowOf(offer).getMessage().toString());
        // Accepting the offer starts an ACTION_VIEW intent for the Android entry's download
        // address.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/magicaca-1.1.apk", view.getDataString());

        ShadowAlertDialog.reset();
        Host.server().useVersions(Path.of("stubs/server/versions.json"));
        // Counting served requests lets the wait prove that the new MainActivity fetched the
        // default list, which per the test name holds a version equal to the app's, before the
        // test asserts that no dialog appeared.
        int served = Host.server().served();
        Activity again = Host.start(MainActivity.class, new Intent(main, MainActivity.class));
        Host.await(() -> Host.server().served() > served);
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(again);
    }

    @Test
    public void feedbackNeedsTextAndSendsItWithTheContact() throws Exception {
        MainActivity main = Ui.preview();
        main.findViewById(R.id.menu_feed_back).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_feed_back).getVisibility());
        main.findViewById(R.id.feedback_btn_submit).performClick();
        // The empty-input message is found in the view tree rather than as a toast.
        assertNotNull(Ui.find(main.getWindow().getDecorView(), main.getString(R.string.feedback_input_empty)));

        Ui.type(main, R.id.feedback_input_feedback, "The bulb timer drifts");
        Ui.type(main, R.id.feedback_input_contact, "me@example.org");
        main.findViewById(R.id.feedback_btn_submit).performClick();
        Host.await(() -> Ui.find(main.getWindow().getDecorView(), main.getString(R.string.feedback_submit_success)) != null);
        // A successful send clears both inputs, and the server keeps one entry with the feedback
        // and contact fields.
        assertEquals("", Ui.text(main, R.id.feedback_input_feedback));
        assertEquals("", Ui.text(main, R.id.feedback_input_contact));
        JSONObject kept = Host.server().feedback().get(0);
        assertEquals("The bulb timer drifts", kept.getString("feedback"));
        assertEquals("me@example.org", kept.getString("contact"));
    }
}
