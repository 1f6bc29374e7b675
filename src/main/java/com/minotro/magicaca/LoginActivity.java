/*
 * Signs a user in with an 11-character name and a 6 to 16 character password. doLogin checks the
 * input locally and posts a "login" request through the base class's sendHttp. On success it
 * stores the returned user in EGlobal.currentUser, saves the name and password as properties and
 * finishes the screen. Any failure is shown in a single error text view, and the other buttons
 * close this screen or open RegisterActivity or FindPwdActivity on top of it.
 */
package com.minotro.magicaca;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewEditText;
import com.minotro.magicaca.entry.EntryUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private ViewEditText m_inputName = null;
    private ViewEditText m_inputPassword = null;
    private TextView m_errorTips = null;
    private Button m_btnLogin = null;

    private Button m_btnRegister = null;
    private Button m_btnForgot = null;
    private Button m_btnBack = null;

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initChildren() {
        m_inputName = (ViewEditText)findViewById(R.id.login_input_name);
        m_inputPassword = (ViewEditText)findViewById(R.id.login_input_password);
        m_btnBack = (Button)findViewById(R.id.login_btn_back);
        m_btnLogin = (Button)findViewById(R.id.login_btn_login);
        m_btnRegister = (Button)findViewById(R.id.login_btn_register);
        m_btnForgot = (Button)findViewById(R.id.login_btn_forgot);
        m_errorTips = (TextView)findViewById(R.id.login_error_tips);
    }

    @Override
    protected void initEventListener() {
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.finish();
            }
        });

        m_btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        m_btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToRegisterPage();
            }
        });

        m_btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToFindPwdPage();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one message is shown; the old
     * message is hidden first so that a passing attempt clears it.
     */
    private void doLogin() {
        hideError();
        final String name = m_inputName.getText().toString();
        final String pwd = m_inputPassword.getText().toString();
        // The name must be exactly 11 characters, so a 10-character entry is rejected; the
        // characters themselves are not checked.
        if(name.isEmpty() || name.length()!=11){
            showError(getString(R.string.error_phone_input_error));
            return ;
        }

        // Lengths 6 through 16 pass; for example, 5 or 17 characters show the length error.
        if(pwd.isEmpty() || pwd.length()<6 || pwd.length()>16){
            showError(getString(R.string.error_password_length_error));
            return;
        }
        try{
            JSONObject param = new JSONObject();
            param.put("name", name);
            param.put("password", pwd);
            // The callbacks run later, when Volley delivers the result, so the name and password
            // captured above are what get stored, not whatever the fields hold by then.
            sendHttp("login", param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try{
                        int status = resp.getInt("status");
                        d("Login api response : "+status);
                        // Status 0 means success; any other code is turned into a message by the
                        // base class's getError.
                        if(status == 0){
                            JSONObject data = resp.getJSONObject("data");
                            EntryUser user = new EntryUser();
                            user.id = data.getInt("id");
                            user.name = data.getString("name");
                            // The password comes from the local input; the fields read from data
                            // are only id, name and date.
                            user.password = pwd;
                            user.date = data.getString("date");
                            EGlobal.currentUser = user;
                            saveProperties("prop_user_name", user.name);
                            saveProperties("prop_user_pwd", pwd);
                            hideError();
                            jumpToMainPage();
                        }else{
                            showError(getError(status));
                        }
                    }catch (JSONException e){
                        // A malformed response is only logged, so the user sees no message and the
                        // screen stays open.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // Any Volley error, including a failed connection, shows the generic network
                // message rather than a server status.
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showError(getString(R.string.error_network));
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finishing returns to whichever screen opened the login; no new activity is started.
     */
    private void jumpToMainPage(){
        finish();
    }

    private void jumpToRegisterPage(){
        Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(i);
    }

    private void jumpToFindPwdPage(){
        Intent i = new Intent(LoginActivity.this, FindPwdActivity.class);
        startActivity(i);
    }

    private void showError(String msg){
        m_errorTips.setVisibility(View.VISIBLE);
        m_errorTips.setText(msg);
    }

    private void hideError(){
        m_errorTips.setVisibility(View.GONE);
    }
}
