/*
 * Runs the main screen after a device connection. A slide-in left menu of TextViews, each mapped
 * to an integer id, chooses what happens next: a mode page shown in R.id.main_container, the
 * feedback overlay, the settings or help activity, or a return to scanning. Mode pages are created
 * once, then hidden and shown inside one FragmentTransaction. currentFragment receives one-second
 * ticks and device callbacks from the application-level ERootController, but only while its app
 * mode equals EGlobal.currentAppMode. On creation it asks the server for a newer version and logs
 * in with stored credentials, and leaving for the scan page disconnects the device and finishes
 * the activity.
 */
package com.minotro.magicaca;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewFeedback;
import com.minotro.magicaca.component.main.ViewPopupWindow;
import com.minotro.magicaca.component.menu.ViewCurrentTask;
import com.minotro.magicaca.component.menu.ViewInfoContainer;
import com.minotro.magicaca.entry.EActionNode;
import com.minotro.magicaca.entry.EBluetoothDevice;
import com.minotro.magicaca.entry.EntryUser;
import com.minotro.magicaca.protocol.EFragmentController;
import com.minotro.magicaca.protocol.EMenuDelegate;
import com.minotro.magicaca.protocol.EPopupwindowDelegate;
import com.minotro.magicaca.protocol.ERootController;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.protocol.ESubViewController;
import com.minotro.magicaca.view.FragmentBuild;
import com.minotro.magicaca.view.FragmentCamera;
import com.minotro.magicaca.view.FragmentCurve;
import com.minotro.magicaca.view.FragmentDelay;
import com.minotro.magicaca.view.FragmentDelayAdvance;
import com.minotro.magicaca.view.FragmentMulti;
import com.minotro.magicaca.view.FragmentND;
import com.minotro.magicaca.view.FragmentShake;
import com.minotro.magicaca.view.FragmentSingle;
import com.minotro.magicaca.view.FragmentSync;
import com.minotro.magicaca.view.FragmentVoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the popup (m_popup.delegate), the task-info view (m_taskInfo.delegate)
 * and the feedback view (setRootController). It is also registered with m_root as the current
 * subview, so device events and page requests are routed through it.
 */
public class MainActivity extends BaseActivity implements ESubViewController, ESubController , EPopupwindowDelegate,EMenuDelegate {

    /**
     * Makes the setup in onWindowFocusChanged run only on the first focus gain, when views have
     * their measured sizes.
     */
    private boolean hasInit = false;
    /**
     * Page that receives timer ticks and task callbacks. It is null until menuSelectedHandler
     * first picks a page, which is why every use checks it.
     */
    private EFragmentController currentFragment = null;
    /**
     * Fetched on the first menuSelectedHandler call. jumpToScanPage uses it without a check and
     * relies on onCreate having already selected a page.
     */
    private FragmentManager fragManager = null;
    /**
     * Each page field is filled at most once by menuSelectedHandler. Unselected pages are hidden,
     * not removed, so their state survives switching between modes.
     */
    private FragmentSingle fragmentSingle = null;
    private FragmentMulti fragmentMulti = null;
    private FragmentDelay fragmentDelay = null;
    private FragmentDelayAdvance fragmentDelayAdvance = null;
    private FragmentCurve fragmentCurve = null;
    private FragmentBuild fragmentBuild = null;
    private FragmentVoice fragmentVoice = null;
    private FragmentShake fragmentShake = null;
    private FragmentND fragmentND = null;
    private FragmentCamera fragmentCamera = null;
    private FragmentSync fragmentSync = null;

    /**
     * Id of the last tapped menu entry. Taps on ids 10 and 11 leave the item colors untouched.
     */
    private int m_currentSelectedMenuID = 0;

    private RelativeLayout m_panelMenuLeft = null;
    private ScrollView m_panelMenuLeftInner = null;
    private RelativeLayout m_btnMenuLeft = null;
    private ViewCurrentTask m_taskInfo = null;
    private ViewPopupWindow m_popup = null;
    private ViewInfoContainer m_infoContainer = null;
    private ViewFeedback m_feedBack = null;


    /**
     * Maps each menu TextView to its id, and the same ids drive menuSelectedHandler. HashMap
     * iteration order is unspecified, so nothing may depend on the order entries are visited.
     */
    private Map<TextView, Integer> m_allMenu = new HashMap<TextView, Integer>();

    private InputMethodManager m_inputManager = null;
    /**
     * Created with the activity on the main thread, so the runnable below runs on the UI thread
     * and may touch views.
     */
    private Handler m_timer = new Handler();
    /**
     * Reposts itself every 1000 ms while isTimerRunning is set. stopTimer only clears the flag, so
     * the chain ends the next time the runnable runs.
     */
    private Runnable m_timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTimerRunning) {
                // A page that is not running the active mode gets no ticks. Example:
                // currentAppMode 3 with the single page shown (its mode is 0) skips the page and
                // still refreshes the task info.
                if (currentFragment != null && currentFragment.getAppMode() == EGlobal.currentAppMode)
                    currentFragment.gloablTimerStepHandler();

                if (m_taskInfo != null)
                    m_taskInfo.updateInfo();
                // Scheduling the next run inside the flag check is what ends the loop once the
                // flag is false.
                m_timer.postDelayed(m_timerRunnable, 1000L);
            }
        }
    };
    private boolean isTimerRunning = false;
    /**
     * Only one panel exists, but both flags feed getMenuVisible. The toggle handlers keep the two
     * flags from being true together.
     */
    private boolean isMenuLeftVisible = false;
    private boolean isMenuRightVisible = false;


    /**
     * Shared by every menu TextView, registered in initEventListener. The tapped view is the key
     * used to look up its id.
     */
    private View.OnClickListener menuClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Set before the loop, so every entry is reset against the new id whatever the map's
            // order.
            m_currentSelectedMenuID = m_allMenu.get(v);
            // The tapped entry runs its action and is highlighted, and every other entry is reset.
            // Example: tapping settings (11) opens the settings activity but recolors nothing, so
            // the mode page stays highlighted.
            for (final TextView t : m_allMenu.keySet()) {
                if (t == v) {
                    m_currentSelectedMenuID = m_allMenu.get(v);
                    menuSelectedHandler(m_currentSelectedMenuID);
                    // feedback (10) and settings (11) do not change the highlighted item
                    if (m_currentSelectedMenuID != 10 && m_currentSelectedMenuID != 11) {
                        t.setTextColor(getResources().getColor(R.color.menu_text_selected));
                        t.setBackgroundColor(getResources().getColor(R.color.menu_item_bg_selected));
                    }

                } else {
                    if (m_currentSelectedMenuID != 10 && m_currentSelectedMenuID != 11) {
                        t.setTextColor(getResources().getColor(R.color.menu_text));
                        t.setBackgroundColor(getResources().getColor(R.color.menu_item_bg));
                    }
                }
            }
        }
    };

    /**
     * The timer starts before any page exists, which is fine because the runnable checks
     * currentFragment for null. Registering with m_root routes BLE callbacks here. The first page
     * is camera (17) in slider mode, otherwise single (0), matching the menu entries initChildren
     * leaves visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doLayout();
        startTimer();
        m_root.registerCurrentSubview(this);
        m_inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        requestVersion();
        requestUser();
        if (EGlobal.isSlider)
            menuSelectedHandler(17);
        else
            menuSelectedHandler(0);
    }

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_main);
    }

    /**
     * Returns early if either stored value is empty. On status 0 it builds EntryUser from the
     * response but keeps the locally stored password. Failures of the request or the parameter
     * JSON are ignored, so EGlobal.currentUser keeps its earlier value.
     */
    private void requestUser() {
        final String name = readProperties("prop_user_name", "");
        final String pwd = readProperties("prop_user_pwd", "");
        if(name.isEmpty() || pwd.isEmpty())
            return;
        try {
            JSONObject param = new JSONObject();
            param.put("name", name);
            param.put("password", pwd);
            sendHttp("login", param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            EntryUser user = new EntryUser();
                            user.id = data.getInt("id");
                            user.name = data.getString("name");
                            user.password = pwd;
                            user.date = data.getString("date");
                            EGlobal.currentUser = user;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }catch (Exception jsonException){

        }

    }

    /**
     * Looks through the "data" array for entries whose os is "Android" and that are marked
     * available with a higher version string. Each match stores its version and URL in EGlobal and
     * opens its own dialog.
     */
    private void requestVersion() {
        sendHttp("get_version",null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("status") == 0) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        for(int i = 0 ; i < array.length();i++){
                            JSONObject node = array.getJSONObject(i);
                            if(node.getString("os").equals("Android")){
                                String version = node.getString("version");
                                String download = node.getString("download");
                                // compareToIgnoreCase compares strings character by character, not
                                // number by number. Example: "1.10" against "1.9" compares '1'
                                // with '9' at index 2 and counts as lower, so no update is
                                // offered.
                                if(node.getInt("available") == 1 && version.compareToIgnoreCase(getVersion()) > 0){
                                    EGlobal.newVersion = version;
                                    EGlobal.newVersionDownloadUrl = download;
                                    showUpdatePanel();
                                }

                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("magicaca", volleyError.toString());
            }
        });
    }

    /**
     * Builds the message as the update_before text, then the version, then the update_after text.
     * Confirming opens EGlobal.newVersionDownloadUrl with ACTION_VIEW, and cancelling only
     * dismisses the dialog.
     */
    private void showUpdatePanel() {
        String message = getString(R.string.update_before);
        message+= EGlobal.newVersion;
        message+=getString(R.string.update_after);

        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(message)
                .setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri url = Uri.parse(EGlobal.newVersionDownloadUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * The first tick comes one second after the call, not right away.
     */
    public void startTimer() {
        isTimerRunning = true;
        m_timer.postDelayed(m_timerRunnable, 1000L);
    }

    public void stopTimer() {
        isTimerRunning = false;
    }

    /**
     * On the first focus gain view widths are known, so the left panel is moved to its current
     * state with a 0 ms animation. The popup is parked just above its position by its own height
     * so it starts out of view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!hasInit) {
                hasInit = true;
                setMenuDisplay(isMenuLeftVisible, 0, m_panelMenuLeft);
                m_popup.setY(-m_popup.getHeight());
            }
        }
    }

    /**
     * Back finishes the activity through jumpToScanPage, and the event is still passed to super
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            jumpToScanPage();
        }

        d("key down: " + keyCode);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The catch also covers the case where no view has focus and getCurrentFocus returns null.
     */
    public void hideKeyBoard() {
        try {
            if (m_inputManager != null)
                m_inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets only touches that no child view consumed. A down touch hides the keyboard and tells the
     * page to drop focus, and any such touch closes an open popup.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                m_inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                currentFragment.setFocusOut();
            }
        }

        if (m_popup.isPop())
            m_popup.closePopup();

        return super.onTouchEvent(event);
    }

    /**
     * Unregisters so the application stops calling into this activity while it is paused. onResume
     * registers it again.
     */
    @Override
    protected void onPause() {

        if (m_root != null) {
            m_root.registerCurrentSubview(null);
        }
        super.onPause();
    }

    /**
     * Re-fetches the root from the Application before registering. Without a live connection, and
     * outside preview mode, it leaves for the scan page.
     */
    @Override
    protected void onResume() {
        m_root = (ERootController) getApplication();
        m_root.registerCurrentSubview(this);
        super.onResume();
        if (!m_root.isStillConnection() && !EGlobal.isPreviewMode)
            jumpToScanPage();
    }

    /**
     * Stops the timer loop, empties the menu containers and drops view, map and page references
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        Log.d("magicaca", "ON DESTORY");
        stopTimer();

        // 释放内存
        m_root = null;
        m_panelMenuLeft.removeAllViews();
        m_panelMenuLeft = null;
        m_panelMenuLeftInner.removeAllViews();
        m_panelMenuLeftInner = null;
        m_btnMenuLeft.removeAllViews();
        m_btnMenuLeft = null;
        m_taskInfo.removeAllViews();
        m_taskInfo = null;
        m_allMenu.clear();
        m_allMenu = null;


        fragmentBuild = null;
        fragmentDelay = null;
        fragmentDelayAdvance = null;
        fragmentMulti = null;
        fragmentShake = null;
        fragmentSingle = null;
        fragmentVoice = null;
        fragmentCurve = null;
        fragmentCamera = null;
        fragmentSync = null;
        super.onDestroy();
    }

    /**
     * Looks up the views, wires their delegates and fills m_allMenu. In slider mode most mode
     * entries are hidden and the build-advance entry is retitled. Otherwise camera and sync are
     * hidden.
     */
    @Override
    protected void initChildren() {
        m_feedBack = ((ViewFeedback) findViewById(R.id.main_feed_back));
        m_feedBack.setRootController(this);

        m_panelMenuLeft = (RelativeLayout) findViewById(R.id.menu_panel_left);
        m_panelMenuLeftInner = (ScrollView) findViewById(R.id.menu_panel_inner);
        m_btnMenuLeft = (RelativeLayout) findViewById(R.id.menu_btn_left);
        m_taskInfo = (ViewCurrentTask) findViewById(R.id.menu_current_task);
        m_taskInfo.delegate = this;
        m_popup = (ViewPopupWindow) findViewById(R.id.main_popup_window);
        m_popup.delegate = this;
        final TextView btnSingle = (TextView) findViewById(R.id.menu_single);
        final TextView btnMulti = (TextView) findViewById(R.id.menu_multi);
        final TextView btnBuild = (TextView) findViewById(R.id.menu_build);
        final TextView btnDelay = (TextView) findViewById(R.id.menu_delay);
        final TextView btnBuildAdvance = (TextView) findViewById(R.id.menu_build_advance);
        final TextView btnCurve = (TextView) findViewById(R.id.menu_curve);
        final TextView btnVoice = (TextView) findViewById(R.id.menu_voice);
        final TextView btnShake = (TextView) findViewById(R.id.menu_shake);
        final TextView btnFeedback = (TextView) findViewById(R.id.menu_feed_back);
        final TextView btnReconnect = (TextView) findViewById(R.id.menu_reconnect);
        final TextView btnSettings = (TextView) findViewById(R.id.menu_settings);
        final TextView btnND = (TextView) findViewById(R.id.menu_nd);
        final TextView btnHelp = (TextView) findViewById(R.id.menu_help);
        final TextView btnCamera = (TextView) findViewById(R.id.menu_camera);
        final TextView btnSync = (TextView) findViewById(R.id.menu_sync);

        if(!EGlobal.isSlider){
            btnCamera.setVisibility(View.GONE);
            btnSync.setVisibility(View.GONE);
        }else{
            btnSingle.setVisibility(View.GONE);
            btnMulti.setVisibility(View.GONE);
            btnBuild.setVisibility(View.GONE);
            btnDelay.setVisibility(View.GONE);
            btnCurve.setVisibility(View.GONE);
            btnVoice.setVisibility(View.GONE);
            btnShake.setVisibility(View.GONE);
            btnND.setVisibility(View.GONE);
            btnBuildAdvance.setText(getString(R.string.title_slider_build));
        }
        // Hidden entries are still mapped, so they still get the click listener. The ids are not
        // contiguous and must match the cases in menuSelectedHandler.
        m_allMenu.put(btnSingle, 0);
        m_allMenu.put(btnMulti, 1);
        m_allMenu.put(btnBuild, 2);
        m_allMenu.put(btnDelay, 3);
        m_allMenu.put(btnBuildAdvance, 4);
        m_allMenu.put(btnCurve, 15);
        m_allMenu.put(btnVoice, 5);
        m_allMenu.put(btnShake, 6);
        m_allMenu.put(btnReconnect, 7);
        m_allMenu.put(btnFeedback, 10);
        m_allMenu.put(btnSettings, 11);
        m_allMenu.put(btnND, 12);
        m_allMenu.put(btnHelp, 16);
        m_allMenu.put(btnCamera, 17);
        m_allMenu.put(btnSync, 18);
    }

    /**
     * Must run after initChildren, because it attaches the shared handler only to views already in
     * m_allMenu.
     */
    @Override
    protected void initEventListener() {
        m_btnMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                menuLeftClickHandler();
            }
        });
        for (TextView v : m_allMenu.keySet()) {
            v.setOnClickListener(menuClickHandler);
        }

    }


    /**
     * Flips the left panel with a 50 ms slide. The right flag is cleared whichever way the left
     * one goes.
     */
    private void menuLeftClickHandler() {
        isMenuLeftVisible = !isMenuLeftVisible;
        setMenuDisplay(isMenuLeftVisible, 50, m_panelMenuLeft);
        if (isMenuLeftVisible) {
            isMenuRightVisible = false;
        } else {
            isMenuRightVisible = false;
        }
    }

    /**
     * Keeps the two flags exclusive. Showing the right side places the left panel off screen and
     * sets it GONE, and hiding the right side makes the panel visible again without moving it.
     */
    private void menuRightClickHandler() {
        isMenuRightVisible = !isMenuRightVisible;
        if (isMenuRightVisible) {
            isMenuLeftVisible = false;
            m_panelMenuLeft.setX(-m_panelMenuLeftInner.getWidth());
            m_panelMenuLeft.setVisibility(View.GONE);
        } else {
            isMenuLeftVisible = false;
            m_panelMenuLeft.setVisibility(View.VISIBLE);
        }
    }

    private void doLayout() {

    }

    /**
     * Converts dp to pixels using the display density. Example: at density 2.0, 20 dp becomes 40
     * px.
     */
    public float getRawSize(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, getResources().getDisplayMetrics());
    }

    public boolean getMenuVisible() {
        return isMenuLeftVisible || isMenuRightVisible;
    }

    /**
     * Hides at once, with no animation, by placing the panel left by the inner scroll view's width
     * and setting it GONE.
     */
    public void hideAllMenu() {
        isMenuLeftVisible = false;
        m_panelMenuLeft.setX(-m_panelMenuLeftInner.getWidth());
        m_panelMenuLeft.setVisibility(View.GONE);
        isMenuRightVisible = false;
    }

    /**
     * Only restores visibility. X is unchanged, so a panel hidden by hideAllMenu stays off screen
     * until it is toggled.
     */
    public void showAllMenu(){

        m_panelMenuLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the panel's x: shown goes to 0, hidden goes to minus the inner scroll view's width.
     * Any other panel is sent to 20 dp when shown.
     */
    private void setMenuDisplay(boolean visible, long duration, RelativeLayout v) {
        ObjectAnimator ani = null;
        if (visible) {
            if (v == m_panelMenuLeft)
                ani = ObjectAnimator.ofFloat(v, "x", 0);
            else
                ani = ObjectAnimator.ofFloat(v, "x", getRawSize(20));
        } else {
            if (v == m_panelMenuLeft)
                ani = ObjectAnimator.ofFloat(v, "x", -m_panelMenuLeftInner.getWidth());
        }
        ani.setDuration(duration);
        ani.start();
    }


    /**
     * Overlays the feedback view and closes the menu. backToLastPage reverses both steps.
     */
    private void showFeedBackPage(){
        m_feedBack.setVisibility(View.VISIBLE);
        hideAllMenu();
    }

    /**
     * Ids 7, 10, 11 and 16 act without touching the pages, and 8 and 9 do nothing. Any other id
     * hides every existing page in one transaction, then adds the chosen page if it is new and
     * shows it. An id with no case leaves every page hidden and currentFragment unchanged.
     */
    private void menuSelectedHandler(final int menuId) {
        if(menuId == 7)
            jumpToScanPage();
        else if(menuId == 8 || menuId == 9)
            return;
        else if(menuId == 10){
            showFeedBackPage();
        }else if(menuId == 11){
            jumpToSettingsPage();
        }else if(menuId == 16){
            jumpToHelpPage();
        }else {
            FragmentTransaction t;
            if (fragManager == null) {
                fragManager = getFragmentManager();
                t = fragManager.beginTransaction();
            } else {
                t = fragManager.beginTransaction();
            }
            if (fragmentBuild != null)
                t.hide(fragmentBuild);
            if (fragmentDelay != null)
                t.hide(fragmentDelay);
            if (fragmentDelayAdvance != null)
                t.hide(fragmentDelayAdvance);
            if (fragmentCurve != null)
                t.hide(fragmentCurve);
            if (fragmentMulti != null)
                t.hide(fragmentMulti);
            if (fragmentShake != null)
                t.hide(fragmentShake);
            if (fragmentSingle != null)
                t.hide(fragmentSingle);
            if (fragmentVoice != null)
                t.hide(fragmentVoice);
            if (fragmentND != null)
                t.hide(fragmentND);
            if (fragmentCamera != null)
                t.hide(fragmentCamera);
            if (fragmentSync != null)
                t.hide(fragmentSync);
            // Each new page is added to main_container with a tag. Later selections reuse the same
            // instance through show.
            switch (menuId) {
                case 0:
                    if (fragmentSingle == null) {
                        fragmentSingle = new FragmentSingle();
                        t.add(R.id.main_container, fragmentSingle, "PAGE_SINGLE");

                    }
                    currentFragment = fragmentSingle;
                    t.show(fragmentSingle);
                    break;
                case 1:
                    if (fragmentMulti == null) {
                        fragmentMulti = new FragmentMulti();
                        t.add(R.id.main_container, fragmentMulti, "PAGE_MULTI");
                    }
                    currentFragment = fragmentMulti;
                    t.show(fragmentMulti);
                    break;
                case 2:
                    if (fragmentBuild == null) {
                        fragmentBuild = new FragmentBuild();
                        t.add(R.id.main_container, fragmentBuild, "PAGE_BUILD");
                    }
                    currentFragment = fragmentBuild;
                    t.show(fragmentBuild);
                    break;
                case 3:
                    if (fragmentDelay == null) {
                        fragmentDelay = new FragmentDelay();
                        t.add(R.id.main_container, fragmentDelay, "PAGE_DELAY");
                    }
                    currentFragment = fragmentDelay;
                    t.show(fragmentDelay);
                    break;
                case 4:
                    if (fragmentDelayAdvance == null) {
                        fragmentDelayAdvance = new FragmentDelayAdvance();
                        t.add(R.id.main_container, fragmentDelayAdvance, "PAGE_DELAY_ADVANCE");
                    }
                    currentFragment = fragmentDelayAdvance;
                    t.show(fragmentDelayAdvance);
                    break;
                case 5:
                    if (fragmentVoice == null) {
                        fragmentVoice = new FragmentVoice();
                        t.add(R.id.main_container, fragmentVoice, "PAGE_VOICE");
                    }
                    currentFragment = fragmentVoice;
                    t.show(fragmentVoice);
                    break;
                case 6:
                    if (fragmentShake == null) {
                        fragmentShake = new FragmentShake();
                        t.add(R.id.main_container, fragmentShake, "PAGE_SHAKE");
                    }
                    currentFragment = fragmentShake;
                    t.show(fragmentShake);
                    break;
                case 12:
                    if (fragmentND == null) {
                        fragmentND = new FragmentND();
                        t.add(R.id.main_container, fragmentND, "PAGE_ND");
                    }
                    t.show(fragmentND);
                    break;
                case 15:
                    if (fragmentCurve == null) {
                        fragmentCurve = new FragmentCurve();
                        t.add(R.id.main_container, fragmentCurve, "PAGE_CURVE");
                    }
                    currentFragment = fragmentCurve;
                    t.show(fragmentCurve);
                    break;

                case 17:
                    if (fragmentCamera == null) {
                        fragmentCamera = new FragmentCamera();
                        t.add(R.id.main_container, fragmentCamera, "PAGE_CAMERA");
                    }
                    currentFragment = fragmentCamera;
                    t.show(fragmentCamera);
                    break;
                case 18:
                    if (fragmentSync == null) {
                        fragmentSync = new FragmentSync();
                        t.add(R.id.main_container, fragmentSync, "PAGE_CAMERA");
                    }
                    currentFragment = fragmentSync;
                    t.show(fragmentSync);
                    break;

            }
            // Set to true first so the toggle that follows always lands on hidden and closes the
            // menu with its 50 ms slide.
            isMenuLeftVisible = true;
            menuLeftClickHandler();
            // commit only schedules the transaction, so doInit runs before the hide and show have
            // been applied.
            t.commit();
            currentFragment.doInit();
        }
    }

    private void jumpToSettingsPage() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }
    private void jumpToHelpPage() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }
    /**
     * Disconnects the device, clears the last device id and removes the created pages. It then
     * resets EGlobal.currentAppMode to 0 and finishes this activity.
     */
    private void jumpToScanPage() {
        m_root.disconnectDevice();
        EGlobal.lastConnectedDeviceID = "";
        FragmentTransaction t = fragManager.beginTransaction();
        if (fragmentBuild != null)
            t.remove(fragmentBuild);
        if (fragmentDelay != null)
            t.remove(fragmentDelay);
        if (fragmentDelayAdvance != null)
            t.remove(fragmentDelayAdvance);
        if (fragmentMulti != null)
            t.remove(fragmentMulti);
        if (fragmentShake != null)
            t.remove(fragmentShake);
        if (fragmentSingle != null)
            t.remove(fragmentSingle);
        if (fragmentVoice != null)
            t.remove(fragmentVoice);
        if (fragmentCurve != null)
            t.remove(fragmentCurve);

        t.commit();
        Log.d("magicaca", "jump to scan page");

        EGlobal.currentAppMode = 0;
        finish();
    }
    //region subview interface
    @Override
    public void bleServiceBindingSuccess() {

    }

    /**
     * Losing Bluetooth power sends the user back to scanning.
     */
    @Override
    public void blePowerOffHandler() {
        jumpToScanPage();
    }

    @Override
    public void deviceFindedHandler(EBluetoothDevice bluetoothDevice) {

    }

    @Override
    public void deviceConnectedHandler() {
    }

    /**
     * A failed connection also sends the user back to scanning.
     */
    @Override
    public void deviceConnectFailedHandler() {
        jumpToScanPage();
    }
    //endregion

    //#region subviewcontroller start tag

    @Override
    public void triggerAction(final List<EActionNode> actionNodeList) {
        // Passes the page's node list straight to the root for writing.
        m_root.writeCharValues(actionNodeList);
    }

    /**
     * Clears EGlobal.isRunning first. It then writes the single byte 0x02 to the characteristic
     * with the UUID below and cancels notifications on the root.
     */
    @Override
    public void triggerStopAction() {
        EGlobal.isRunning = false;
        final List<EActionNode> actionNodeList = new ArrayList<EActionNode>();
        actionNodeList.add(new EActionNode("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{0x02}));
        m_root.writeCharValues(actionNodeList);

        m_root.cancelNotify();
    }

    /**
     * The id given here comes back through popupClickHandler when the popup's button is pressed.
     */
    @Override
    public void showPopMessage(String message, String buttonName, int id) {
        m_popup.showPopup(message, buttonName, id);
    }

    @Override
    public void backToLastPage() {
        m_feedBack.setVisibility(View.GONE);
        showAllMenu();
    }

    @Override
    public void jumpToPage(final Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * Forwards only to a page whose mode matches the running one, then refreshes the task info.
     * Exceptions are logged and not rethrown, so the caller continues.
     */
    @Override
    public void taskCompleteHandler() {
        try {
            if (currentFragment != null && currentFragment.getAppMode() == EGlobal.currentAppMode)
                currentFragment.taskCompleteHandler();
            m_taskInfo.updateInfo();
        }catch (Exception ex){
            d("taskCompleteHandler error");
        }
    }

    /**
     * Uses the same mode gate and error logging as taskCompleteHandler, without the task-info
     * refresh.
     */
    @Override
    public void shotTimesUpdateHandler() {
        try {
            if (currentFragment != null && currentFragment.getAppMode() == EGlobal.currentAppMode)
                currentFragment.shotTimesUpdateHandler();
        }catch (Exception ex){
            d("shotTimesUpdateHandler error");
        }
    }

    /**
     * Uses the same mode gate and error logging as taskCompleteHandler, without the task-info
     * refresh.
     */
    @Override
    public void taskLeftTimeUpdateHandler() {
        try {
            if (currentFragment != null && currentFragment.getAppMode() == EGlobal.currentAppMode)
                currentFragment.taskLeftTimeUpdateHandler();
        }catch (Exception ex){
            d("taskLeftTimeUpdateHandler error");
        }
    }

    @Override
    public void bleDebugInfoUpdate(String debugInfo) {

    }

    /**
     * A battery change only needs the task-info view redrawn, so the page is not notified.
     */
    @Override
    public void battaryUpdateHandler() {

        m_taskInfo.updateInfo();
    }

    /**
     * Popup ids: 0 leaves for scanning, 1 reopens the running mode's page (app modes share menu
     * ids), 3 closes the feedback overlay. Other ids are ignored.
     */
    @Override
    public void popupClickHandler(int id) {
        switch (id){
            case 0:
                jumpToScanPage();
                break;
            case 1:
                menuSelectedHandler(EGlobal.currentAppMode);
                break;
            case 3:
                backToLastPage();
                break;
        }
    }

    /**
     * Stops the device task first, then tells the matching page the task is complete so it resets
     * its own state.
     */
    @Override
    public void menuStopCurrentTask() {
        triggerStopAction();
        if(currentFragment != null && currentFragment.getAppMode() == EGlobal.currentAppMode)
            currentFragment.taskCompleteHandler();
    }
    /**
     * Treats EGlobal.currentAppMode as a menu id to bring the running mode's page forward.
     */
    @Override
    public void  menuSwitchToCurrentTask(){
        menuSelectedHandler(EGlobal.currentAppMode);
    }

}
