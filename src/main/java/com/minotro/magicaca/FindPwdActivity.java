/*
 * Resets a password by phone. The user requests an SMS code, the server returns a key that is kept
 * in registerCodekey, and submitting sends the phone, code, key and new password to find_pwd_back.
 * A 120-second resend cooldown is kept in a stored property holding the last request time, so it
 * survives leaving and returning to the screen; startSMSTimer reads it on each resume and each
 * one-second tick, and resetCodeButton sets it back to 0. A successful reset closes the activity.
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

public class FindPwdActivity extends BaseActivity {

    //---------------------
    // Field
    //---------------------
    private Button m_btnBack = null;
    private Button m_btnGetCode = null;
    private Button m_btnSubmit = null;


    private EditText m_inputPhone = null;
    private EditText m_inputCode = null;
    private EditText m_inputPwd = null;
    private EditText m_inputPwdAgain = null;
    private TextView m_errorTips = null;

    /**
     * Key from the send_forgot_code response that find_pwd_back needs as smsKey; it stays empty
     * until a code request succeeds and is lost if the activity is recreated.
     */
    private String registerCodekey = "";
    /**
     * Runs the one-second countdown ticks on the thread that created the activity.
     */
    private Handler m_timerHandler = new Handler();
    //---------------------
    // Initialize
    //---------------------
    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_findpassword);
    }

    @Override
    protected void initChildren() {
        m_errorTips = (TextView)findViewById(R.id.findpwd_error_tips);
        m_btnBack = (Button)findViewById(R.id.findpwd_btn_back);
        m_btnGetCode = (Button)findViewById(R.id.findpwd_btn_get_code);
        m_btnSubmit = (Button)findViewById(R.id.findpwd_btn_submit);

        m_inputCode = (EditText)findViewById(R.id.findpwd_input_code);
        m_inputPhone = (EditText)findViewById(R.id.findpwd_input_phone);
        m_inputPwd = (EditText)findViewById(R.id.findpwd_input_password);
        m_inputPwdAgain = (EditText)findViewById(R.id.findpwd_input_password_again);
    }

    @Override
    protected void initEventListener() {
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        m_btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFindPwdCode();
            }
        });


        m_btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doModifyPwd();
            }
        });
    }

    //----------------------
    // Action
    //----------------------


    private void requestFindPwdCode(){
        // Accepts only an 11-character phone string; any other input shows an error and sends no
        // request.
        hideError();
        String phone = m_inputPhone.getText().toString();
        if(!phone.isEmpty()&&phone.length() == 11){
            try{
                // The button is disabled before the request so repeated taps cannot send several
                // codes; each failure path below calls resetCodeButton to enable it again.
                m_btnGetCode.setEnabled(false);
                m_btnGetCode.setBackgroundColor(Color.GRAY);
                JSONObject param = new JSONObject();
                param.put("phoneNumber",phone);
                sendHttp("send_forgot_code",param,new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject resp) {
                                try {
                                    int status = resp.getInt("status");
                                    if(status == 0){
                                        JSONObject data = resp.getJSONObject("data");
                                        registerCodekey = data.getString("randcodekey");
                                        hideError();
                                        // The timestamp is saved before startSMSTimer runs,
                                        // because the timer works out the remaining seconds from
                                        // this stored value.
                                        saveProperties("prop_find_pwd_code_time",Long.toString(Calendar.getInstance().getTimeInMillis()));
                                        showToast(getString(R.string.sms_send_success));
                                        startSMSTimer();

                                    }
                                    else{
                                        showError(getError(status));
                                        resetCodeButton();
                                    }
                                } catch (JSONException e) {
                                    // A malformed success body enables the button again without
                                    // showing an error.
                                    e.printStackTrace();
                                    resetCodeButton();

                                }
                            }
                        }
                ,new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                showError(getString(R.string.error_server_error));
                                resetCodeButton();
                            }
                        }
                );

            }
            catch (Exception e){
                e.printStackTrace();
                resetCodeButton();
            }
        }
        else{
            showError(getString(R.string.error_phone_input_error));
        }
    }



    //----------------------
    // Timer
    //----------------------


    @Override
    protected void onResume() {
        // Each time the screen becomes visible, this resumes a running countdown or resets the
        // button.
        super.onResume();
        startSMSTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the countdown again.
        m_timerHandler.removeCallbacksAndMessages(null);
    }

    // Keeps the code button disabled and shows the remaining seconds until 120 s have passed since the last request
    private void startSMSTimer(){

        // A missing property reads as 0, which gives a huge gap and an enabled button. Example: a
        // request stored 30.4 s ago gives gap 30 (integer division), so after one second the label
        // shows 90 and the method runs again to recompute.
        long time = Long.parseLong(readProperties("prop_find_pwd_code_time","0"));
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long gap = (currentTime-time)/1000;
        if(gap<120){
            m_btnGetCode.setEnabled(false);
            m_btnGetCode.setBackgroundColor(Color.GRAY);
            // Each tick re-enters startSMSTimer, which either schedules the next tick or resets
            // the button.
            m_timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_btnGetCode.setText(Long.toString(120-gap));
                    startSMSTimer();
                }
            },1000);
        }
        else{
            resetCodeButton();
        }
    }
    /**
     * Besides restoring the button, this writes 0 as the last request time, so a later
     * startSMSTimer finds the cooldown over.
     */
    private void resetCodeButton(){
        m_btnGetCode.setEnabled(true);
        m_btnGetCode.setBackgroundColor(EColor.COLOR_SHUTTER);
        m_btnGetCode.setText(R.string.register_get_code);
        saveProperties("prop_find_pwd_code_time", Long.toString(0));
    }


    //----------------------
    // Other
    //----------------------
    private void showError(String err){
        m_errorTips.setVisibility(View.VISIBLE);
        m_errorTips.setText(err);
    }
    private void hideError(){
        m_errorTips.setVisibility(View.GONE);
    }



    /**
     * Checks inputs in order and stops at the first failure: a phone of exactly 11 characters, a
     * non-empty code, a password of 6 to 16 characters, and a matching confirmation. For example,
     * a 5-character password is rejected before the match check.
     */
    private void doModifyPwd(){
        hideError();
        String phone = m_inputPhone.getText().toString();
        String code = m_inputCode.getText().toString();
        String pwd = m_inputPwd.getText().toString();
        String pwdAgain = m_inputPwdAgain.getText().toString();
        if(!phone.isEmpty()&&phone.length() == 11){
            if(code.isEmpty()){
                showError(getString(R.string.error_register_code_length));
            }
            else if(pwd.isEmpty()||pwd.length()<6||pwd.length()>16){
                showError(getString(R.string.error_password_length_error));
            }
            else if(!pwd.equals(pwdAgain)){
                showError(getString(R.string.error_password_not_same));
            }
            else {
                try {
                    JSONObject param = new JSONObject();
                    param.put("name",phone);
                    param.put("smsCode",code);
                    // registerCodekey is empty here unless send_forgot_code succeeded in this
                    // activity instance.
                    param.put("smsKey",registerCodekey);
                    param.put("password",pwd);
                    sendHttp("find_pwd_back",param,new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject resp) {
                                    try {
                                        int status = resp.getInt("status");
                                        if(status == 0){
                                            showToast(getString(R.string.findpwd_modify_success));
                                            registerSuccessHandler();
                                        }
                                        else {
                                            // Non-zero statuses are turned into text by getError
                                            // and shown in the error line, leaving the inputs in
                                            // place for another try.
                                            showError(getError(status));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    showError(getString(R.string.error_server_error));
                                }
                            }
                    );

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else{
            showError(getString(R.string.error_phone_input_error));
        }
    }

    private void registerSuccessHandler(){
        finish();
    }





}
