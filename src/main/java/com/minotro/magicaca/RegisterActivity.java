/*
 * Registers an account in two steps. requestRegisterSMSCode asks the server to send a code to an
 * 11-character phone number and keeps the returned key. doRegister then sends the phone, code, key
 * and a confirmed 6 to 16 character password. The time a code was sent is saved as
 * "prop_register_code_time", and startSMSTimer uses it to keep the get-code button disabled with a
 * countdown for 120 seconds, across pause, resume or reopening; resetCodeButton re-enables the
 * button and stores 0 to end the countdown.
 */
package com.minotro.magicaca;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minotro.magicaca.tool.EColor;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private Button m_btnBack = null;
    private Button m_btnGetCode = null;
    private Button m_btnSubmit = null;

    private EditText m_inputPhone = null;
    private EditText m_inputCode = null;
    private EditText m_inputPwd = null;
    private EditText m_inputPwdAgain = null;
    private TextView m_errorTips = null;
    /**
     * Key returned with the SMS code and sent back as smsKey on register; it exists only in this
     * instance and stays empty until a code request here succeeds.
     */
    private String registerCodekey = "";

    /**
     * Handler on the thread that creates the activity, used to post countdown ticks one second
     * apart.
     */
    private Handler m_timerHandler = new Handler();

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initChildren() {
        m_errorTips = (TextView)findViewById(R.id.register_error_tips);
        m_btnBack = (Button)findViewById(R.id.register_btn_back);
        m_btnGetCode = (Button)findViewById(R.id.register_btn_get_code);
        m_btnSubmit = (Button)findViewById(R.id.register_btn_submit);

        m_inputCode = (EditText)findViewById(R.id.register_input_code);
        m_inputPhone = (EditText)findViewById(R.id.register_input_phone);
        m_inputPwd = (EditText)findViewById(R.id.register_input_password);
        m_inputPwdAgain = (EditText)findViewById(R.id.register_input_password_again);
    }

    @Override
    protected void initEventListener() {
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.finish();
            }
        });

        m_btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRegisterSMSCode();
            }
        });

        m_btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });
    }

    private void requestRegisterSMSCode() {
        hideError();
        final String phone = m_inputPhone.getText().toString();
        if (phone.isEmpty() || phone.length() != 11) {
            showError(getString(R.string.error_phone_input_error));
            return;
        }
        try {
            // The button is disabled before the request so repeated taps cannot send several
            // requests; every failure path below calls resetCodeButton to enable it again.
            m_btnGetCode.setEnabled(false);
            m_btnGetCode.setBackgroundColor(Color.GRAY);
            JSONObject param = new JSONObject();
            param.put("phoneNumber", phone);
            sendHttp("send_register_code", param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        int status = resp.getInt("status");
                        if (status == 0) {
                            JSONObject data = resp.getJSONObject("data");
                            registerCodekey = data.getString("randcodekey");
                            hideError();
                            // Saving the send time in milliseconds as a property, not only in
                            // memory, lets the countdown continue after the screen is paused or
                            // recreated.
                            saveProperties("prop_register_code_time", Long.toString(Calendar.getInstance().getTimeInMillis()));
                            showToast(getString(R.string.sms_send_success));
                            startSMSTimer();
                        } else {
                            showError(getError(status));
                            resetCodeButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resetCodeButton();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showError(getString(R.string.error_server_error));
                    resetCodeButton();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            resetCodeButton();
        }
    }

    /**
     * Restarts the countdown if a code was sent under 120 seconds ago; otherwise it resets the
     * button, which stores 0 again.
     */
    @Override
    protected void onResume(){
        super.onResume();
        startSMSTimer();
    }

    /**
     * Removing every queued message (token null) stops the pending tick; without this, each resume
     * would add a second one-second chain beside the old one.
     */
    @Override
    protected void onPause(){
        super.onPause();
        // onResume starts the countdown again.
        m_timerHandler.removeCallbacksAndMessages(null);
    }

    private void startSMSTimer(){
        // A missing or reset time reads as 0, which makes the gap very large and goes straight to
        // resetCodeButton.
        long time = Long.parseLong(readProperties("prop_register_code_time", "0"));
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // Elapsed whole seconds since the code was sent, truncated: 30,500 ms ago gives a gap of
        // 30.
        final long gap = (currentTime-time)/1000;
        if(gap<120){
            m_btnGetCode.setEnabled(false);
            m_btnGetCode.setBackgroundColor(Color.GRAY);
            // Each tick shows 120 minus the gap measured when it was scheduled, then calls
            // startSMSTimer again, which measures afresh. With a gap of 30 the label reads "90" a
            // second later, and once the gap reaches 120 the button is reset.
            m_timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_btnGetCode.setText(Long.toString(120-gap));
                    startSMSTimer();
                }
            }, 1000);
        }else{
            resetCodeButton();
        }
    }

    private void resetCodeButton(){
        m_btnGetCode.setEnabled(true);
        m_btnGetCode.setBackgroundColor(EColor.COLOR_SHUTTER);
        m_btnGetCode.setText(R.string.register_get_code);
        // Storing 0 ends the countdown, so a later startSMSTimer call, such as on resume, leaves
        // the button enabled.
        saveProperties("prop_register_code_time", Long.toString(0));
    }

    private void showError(final String err) {
        m_errorTips.setVisibility(View.VISIBLE);
        m_errorTips.setText(err);
    }

    private void hideError() {
        m_errorTips.setVisibility(View.GONE);
    }

    private void doRegister() {
        hideError();
        final String phone = m_inputPhone.getText().toString();
        final String code = m_inputCode.getText().toString();
        final String pwd = m_inputPwd.getText().toString();
        final String pwdAgain = m_inputPwdAgain.getText().toString();
        // Checks run in order and stop at the first failure: an 11-character phone, a non-empty
        // code, a 6 to 16 character password, then an exact match with the repeated password.
        if (phone.isEmpty() || phone.length() != 11) {
            showError(getString(R.string.error_phone_input_error));
            return;
        }
        if (code.isEmpty()) {
            showError(getString(R.string.error_register_code_length));
            return;
        }
        if (pwd.isEmpty() || pwd.length() < 6 || pwd.length() > 16) {
            showError(getString(R.string.error_password_length_error));
            return;
        }
        if (!pwd.equals(pwdAgain)) {
            showError(getString(R.string.error_password_not_same));
            return;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("name", phone);
            param.put("smsCode", code);
            // smsKey is whatever the last successful code request in this instance returned, or
            // the initial empty string if none did.
            param.put("smsKey", registerCodekey);
            param.put("password", pwd);
            sendHttp("register", param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        int status = resp.getInt("status");
                        if (status == 0) {
                            showToast(getString(R.string.register_success_tips));
                            registerSuccessHandler();
                        } else {
                            showError(getError(status));
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; no message is shown and the screen
                        // stays open.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showError(getString(R.string.error_server_error));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishing returns to the screen that opened registration, such as the login screen.
     */
    private void registerSuccessHandler() {
        finish();
    }
}
