/*
 * Base class for the app's screens. onCreate calls overridable hooks in a fixed order (layout,
 * HTTP queue, properties, children, listeners), then registers the activity with the Application
 * as ERootController. Because the hooks run before m_root is assigned, subclass hook code cannot
 * use m_root. It also provides private preferences, JSON POST requests through a Volley queue
 * owned by the screen, error-code text and dp/px conversion.
 */
package com.minotro.magicaca;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.minotro.magicaca.protocol.ERootController;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    protected ERootController m_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        // The queue is created before initProperties and the later hooks, so they may already call
        // sendHttp.
        initHttp();
        initProperties();
        initChildren();
        initEventListener();
        // The Application must implement ERootController, or this cast throws.
        m_root = (ERootController) this.getApplication();
        m_root.addActivity(this);
    }

    protected void setLayout() {
    }

    protected void initProperties() {
    }

    protected void initChildren() {
    }

    protected void initEventListener() {
    }

    protected void d(String msg) {
        Log.w("magicaca", msg);
    }

    protected SharedPreferences getSharedPreferences() {
        // All screens share one private preferences file named "magicaca".
        return getSharedPreferences("magicaca", Context.MODE_PRIVATE);
    }

    protected void saveProperties(String key, String val) {
        SharedPreferences sp = this.getSharedPreferences();
        SharedPreferences.Editor e = sp.edit();
        e.putString(key, val);
        // commit writes synchronously on the calling thread, so the value is stored before this
        // returns.
        e.commit();
    }

    protected String readProperties(String key, String defaultVal) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(key, defaultVal);
    }

    protected RequestQueue m_quque;

    protected void initHttp() {
        m_quque = Volley.newRequestQueue(this);
        m_quque.start();
    }

    @Override
    protected void onDestroy() {
        // The queue's dispatcher threads end with the screen.
        m_quque.stop();
        super.onDestroy();
    }

    public void sendHttp(String cmd, JSONObject param, Response.Listener<JSONObject> successHandler, Response.ErrorListener errorHandler) {
        try {
            // The request body is {"cmd": cmd} plus "data": param when param is not null.
            JSONObject jo = new JSONObject();
            jo.put("cmd", cmd);
            if (null != param) {
                jo.put("data", param);
            }
            // The target URL comes from the saved "server_url" preference, falling back to the
            // built-in default.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, readProperties("server_url", "http://magicaca.example:8000"), jo, successHandler, errorHandler);
            m_quque.add(req);
        } catch (JSONException e) {
            // If building the JSON fails, the error is printed and no request is queued.
            e.printStackTrace();
        }
    }

    public String getVersion() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns an empty string if the package lookup fails.
        return versionName;
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected String getError(int code) {
        String rtn = "";
        // Any code without a case returns an empty string.
        switch (code) {
            case 100:
                rtn = getString(R.string.error_100);
                break;
            case 101:
                rtn = getString(R.string.error_101);
                break;
            case 102:
                rtn = getString(R.string.error_102);
                break;
            case 103:
                rtn = getString(R.string.error_103);
                break;
            case 104:
                rtn = getString(R.string.error_104);
                break;
            case 201:
                rtn = getString(R.string.error_201);
                break;
            case 202:
                rtn = getString(R.string.error_202);
                break;
        }
        return rtn;
    }

    public float dpToPx(float dp) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Multiplies by density: 10 dp at density 2.75 gives 27.5 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, m);
    }

    public float pxToDp(float px) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Rounds up: 100 px at density 3.0 gives 33.33, returned as 34.
        return (int) Math.ceil(px / m.density);
    }
}
