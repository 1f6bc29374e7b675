/*
 * Edits a shot curve: the ViewCurve2 view holds the editable points, while m_localCurve carries
 * cycle time, range and the derived shot arrays. The curve is read from EGlobal.globalCurve when
 * the screen resumes and written back there by the back button, so that static field is how the
 * curve enters and leaves this screen. The range and point buttons open setting panels whose
 * delegate callbacks come back into this class and push changes into the view. The load and save
 * panels need a logged-in EGlobal.currentUser and exchange curves with the server through sendHttp
 * calls to get_curvelist, set_curve and delete_curve.
 */
package com.minotro.magicaca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCurve2;
import com.minotro.magicaca.component.main.ViewCurveLoad;
import com.minotro.magicaca.component.main.ViewCurveSave;
import com.minotro.magicaca.component.main.ViewCurveSettingPoint;
import com.minotro.magicaca.component.main.ViewCurveSettingRange;
import com.minotro.magicaca.component.main.ViewDialogConfirm;
import com.minotro.magicaca.entry.EntryCurve;
import com.minotro.magicaca.entry.EntryCurvePoint;
import com.minotro.magicaca.entry.EntryCurveStore;
import com.minotro.magicaca.entry.EntryShotParam;
import com.minotro.magicaca.protocol.ECurveLoadDelegate;
import com.minotro.magicaca.protocol.ECurvePointDelegate;
import com.minotro.magicaca.protocol.ECurveRangeDelegate;
import com.minotro.magicaca.protocol.ECurveSaveDelegate;
import com.minotro.magicaca.protocol.ERootController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the four panels wired in initChildren, so every panel action is routed
 * through the callbacks below.
 */
public class CurveActivity extends BaseActivity implements ECurvePointDelegate, ECurveRangeDelegate, ECurveLoadDelegate, ECurveSaveDelegate{
    //--------------------
    // Field
    //--------------------
    private ERootController m_root = null;


    private RelativeLayout m_btnClose = null;
    private RelativeLayout m_btnSettingRange = null;
    private RelativeLayout m_btnSettingPoint = null;
    private RelativeLayout m_btnSettingDownload = null;
    private RelativeLayout m_btnSettingSave = null;
    private RelativeLayout m_btnSettingUpdate = null;
    private RelativeLayout m_btnSettingBack = null;
    /**
     * Holds the point positions; getValue and onCurveSaveSubmit read points from this view rather
     * than from m_localCurve.points.
     */
    private ViewCurve2 m_curve = null;

    /**
     * The button bar and the setting panel are shown one at a time by setSettingPanelVisible.
     */
    private RelativeLayout m_groupBtn = null;
    private RelativeLayout m_groupSetting = null;

    private ViewCurveSettingPoint m_settingPoint = null;
    private ViewCurveSettingRange m_settingRange = null;

    private ViewCurveLoad m_panelLoad = null;
    private ViewCurveSave m_panelSave = null;

    /**
     * Rebuilt by each updateCurveListData call and handed to the load panel; it is cleared before
     * the request, so it stays empty while the request is in flight or if it fails.
     */
    private List<EntryCurveStore> m_curveList = new ArrayList<EntryCurveStore>();

    /**
     * Keeps the cycle time, range and shot arrays, which the view does not hold; getValue and the
     * range callback write into it.
     */
    private EntryCurve m_localCurve = null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the global curve field by field into a fresh object. The points list is assigned,
        // not copied, so both objects share one list. A null global, which onResume allows for,
        // leaves the fresh object empty.
        EntryCurve gc = EGlobal.globalCurve;
        if(m_localCurve == null){
            m_localCurve = new EntryCurve();
        }
        if(gc != null){
            m_localCurve.cycleTime = gc.cycleTime;
            m_localCurve.rangeStart = gc.rangeStart;
            m_localCurve.rangeEnd = gc.rangeEnd;
            m_localCurve.points = gc.points;
        }

        m_curve.setPointValues(m_localCurve.points);
        m_curve.updateRange(m_localCurve.rangeStart,m_localCurve.rangeEnd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EntryCurve c = EGlobal.globalCurve;
        if(c!=null){
            // Unlike onCreate, this adopts the global object itself rather than copying its
            // fields, so later edits to m_localCurve also change EGlobal.globalCurve; a null
            // global keeps the current m_localCurve.
            m_localCurve = c;
            m_curve.setPointValues(m_localCurve.points);
            m_curve.updateRange(m_localCurve.rangeStart,m_localCurve.rangeEnd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean isRunning(){
        return EGlobal.isRunning&&EGlobal.currentAppMode == 15;
    }

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_curve);
    }

    @Override
    protected void initProperties() {
        super.initProperties();
        m_root = (ERootController)getApplication();

    }

    @Override
    protected void initChildren() {
        super.initChildren();
        m_btnClose = (RelativeLayout)findViewById(R.id.curve_adv_btn_close);
        m_btnSettingBack = (RelativeLayout)findViewById(R.id.curve_adv_btn_back);
        m_btnSettingRange = (RelativeLayout)findViewById(R.id.curve_adv_btn_range);
        m_btnSettingPoint = (RelativeLayout)findViewById(R.id.curve_adv_btn_point);
        m_btnSettingDownload = (RelativeLayout)findViewById(R.id.curve_adv_btn_load);
        m_btnSettingSave = (RelativeLayout)findViewById(R.id.curve_adv_btn_save);

        m_curve = (ViewCurve2)findViewById(R.id.curve_adv_curve);
        m_curve.setShowTips(true);
        m_curve.setShowAxis(true);

        m_groupSetting = (RelativeLayout)findViewById(R.id.curve_adv_setting_panel);
        m_groupBtn = (RelativeLayout)findViewById(R.id.curve_adv_btn_panel);

        m_settingPoint = (ViewCurveSettingPoint) findViewById(R.id.curve_adv_point);
        m_settingPoint.delegate = this;
        m_settingPoint.curve = m_curve;

        m_settingRange = (ViewCurveSettingRange) findViewById(R.id.curve_adv_range);
        m_settingRange.delegate = this;

        m_panelLoad = (ViewCurveLoad)findViewById(R.id.curve_adv_panel_load);
        m_panelLoad.delegate = this;

        m_panelSave = (ViewCurveSave)findViewById(R.id.curve_adv_panel_save);
        m_panelSave.delegate = this;

    }

    @Override
    protected void initEventListener() {
        super.initEventListener();
        m_btnSettingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLastPage();
            }
        });

        m_btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingPanelVisible(false);
            }
        });
        m_btnSettingRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_settingRange.setVisibility(View.VISIBLE);
                m_settingPoint.setVisibility(View.GONE);
                // Recomputes pointArray and intervalArray from the current points and cycle time
                // before the range panel reads them, since point edits do not update these arrays.
                EntryShotParam param =  m_curve.getShotParamValues(m_localCurve.cycleTime);
                m_localCurve.pointArray = param.pointArray;
                m_localCurve.intervalArray = param.intervalArray;
                m_settingRange.setValue(m_localCurve);
                setSettingPanelVisible(true);

            }
        });
        m_btnSettingPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_settingRange.setVisibility(View.GONE);
                m_settingPoint.setVisibility(View.VISIBLE);
                // Fills the point panel from the view's current selection and its total point
                // count.
                m_settingPoint.setValue(m_curve.getSelectedPointValue(),m_curve.getTotalPointCount());
                setSettingPanelVisible(true);
            }
        });
        m_btnSettingDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkUserLogin shows the login prompt itself when it returns false, so nothing
                // more happens here in that case.
                if(checkUserLogin()){
                    updateCurveListData();
                    m_panelLoad.setVisibility(View.VISIBLE);
                }
            }
        });
        m_btnSettingSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkUserLogin()){
                    // getValue also writes the view's points and fresh shot arrays into
                    // m_localCurve before the panel receives it.
                    m_panelSave.setValue(getValue());
                    m_panelSave.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Returns false and raises the login dialog when EGlobal.currentUser is null; the request
     * builders below dereference currentUser, so they are only reached after this check.
     */
    private boolean checkUserLogin(){
        boolean isLogin = true;
        if(EGlobal.currentUser == null){
            isLogin = false;
            showNeedLoginAlert();
        }
        return isLogin;
    }
    private void showNeedLoginAlert(){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.curve_need_login));
        b.setPositiveButton(R.string.curve_need_login_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens LoginActivity on top of this screen, so onResume runs again when the user
                // comes back.
                jumpToLoginPage();
            }
        });
        b.setNegativeButton(R.string.curve_need_login_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.show();
    }


    /**
     * Fetches the current user's stored curves and rebuilds m_curveList, turning each data item
     * into an EntryCurveStore whose points come from nested xval/yval/index objects. Only status 0
     * updates the load panel; other statuses show a toast from getError. A JSONException partway
     * through leaves the entries parsed so far in m_curveList without passing them to the panel.
     */
    public void updateCurveListData(){

        try{
            m_curveList.clear();
            JSONObject param = new JSONObject();
            // EGlobal.currentUser must be non-null here; a null user throws, and the outer catch
            // only prints the trace.
            param.put("uid",EGlobal.currentUser.id);
            sendHttp("get_curvelist",param,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        int status = resp.getInt("status");
                        if(status == 0){
                            JSONArray data = resp.getJSONArray("data");
                            for(int i=0;i<data.length();i++){
                                JSONObject node = data.getJSONObject(i);
                                EntryCurveStore entry = new EntryCurveStore();
                                entry.id = node.getInt("id");
                                entry.uid = node.getInt("uid");
                                entry.title = node.getString("title");
                                entry.content = node.getString("content");
                                entry.date = node.getString("date");
                                entry.gap = node.getInt("gap");
                                entry.startTiem = node.getInt("starttime");
                                entry.endTime = node.getInt("endtime");
                                entry.username = node.getString("uname");
                                JSONArray points = node.getJSONArray("points");
                                for(int j=0;j<points.length();j++){

                                    JSONObject pNode = points.getJSONObject(j);
                                    int xVal = pNode.getInt("xval");
                                    int yVal = pNode.getInt("yval");
                                    int pointIndex = pNode.getInt("index");
                                    EntryCurvePoint p = new EntryCurvePoint(xVal,yVal,pointIndex);
                                    entry.points.add(p);
                                }
                                m_curveList.add(entry);
                            }
                            m_panelLoad.setData(m_curveList);
                        }
                        else{
                            showToast(getError(status));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showToast(getString(R.string.curve_load_error));
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Stores the edited curve in EGlobal.globalCurve before finishing, which is how the result
     * reaches the calling screen.
     */
    private void jumpToLastPage(){
        EGlobal.globalCurve = getValue();
        finish();
    }

    private void jumpToLoginPage(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Updates m_localCurve in place and returns that same object, not a copy: points are taken
     * from the view, the shot arrays are recomputed for the current cycleTime, and firstPointX is
     * set from the first point. With no points, firstPointX keeps its previous value.
     */
    public EntryCurve getValue(){
        EntryCurve result = m_localCurve;
        result.points = m_curve.getPointValues();
        EntryShotParam param = m_curve.getShotParamValues(result.cycleTime);
        result.pointArray = param.pointArray;
        result.intervalArray = param.intervalArray;
        if(result.points.size()>0){
            result.firstPointX = result.points.get(0).xVal;
        }
        return result;
    }


    /**
     * Opening a panel hides the button bar and disables the curve view; closing reverses all three
     * changes.
     */
    private void setSettingPanelVisible(boolean visible){
        if(visible){
            m_groupSetting.setVisibility(View.VISIBLE);
            m_groupBtn.setVisibility(View.GONE);
            m_curve.setEnabled(false);
        }
        else{
            m_groupSetting.setVisibility(View.GONE);
            m_groupBtn.setVisibility(View.VISIBLE);
            m_curve.setEnabled(true);
        }
    }




    //---------------------
    // Point Setting
    //---------------------
    @Override
    public void onCurveSettingPointAdded(int xVal, int yVal) {
        // After the point is added, the panel is refreshed from the view's selected point and
        // updated count.
        m_curve.addPointByValue(xVal,yVal);
        m_settingPoint.setValue(m_curve.getSelectedPointValue(),m_curve.getTotalPointCount());
    }

    @Override
    public void onCurveSettingPointDeleted(int index) {
        m_curve.deletePointByIndex(index);
        // Moves the selection to the previous point, clamped at 0: deleting index 3 selects 2, and
        // deleting index 0 selects 0.
        int fixIndex = index-1;
        if(fixIndex<0){
            fixIndex = 0;
        }
        m_curve.setSelectedPointIndex(fixIndex);
        m_settingPoint.setValue(m_curve.getSelectedPointValue(),m_curve.getTotalPointCount());
    }

    @Override
    public void onCurveSettingPointChanged(int index) {
        m_curve.setSelectedPointIndex(index);
        m_settingPoint.setValue(m_curve.getSelectedPointValue(), m_curve.getTotalPointCount());
    }

    @Override
    public void onCurveSettingPointValueChanged(int index, int xVal, int yVal) {
        // Updates only the view; the panel and the shot arrays are not refreshed here, and the
        // arrays are recomputed later by the range button or getValue.
        m_curve.updatePointByValue(index, xVal, yVal);
    }

    /**
     * Stores the new timing in m_localCurve, redraws the view's range, recomputes the shot arrays
     * for the new cycle time and gives the updated curve back to the range panel.
     */
    @Override
    public void onCurveRangeParamChanged(int cycleTime, int startTime, int endTime) {
        m_localCurve.cycleTime = cycleTime;
        m_localCurve.rangeStart = startTime;
        m_localCurve.rangeEnd = endTime;
        m_curve.updateRange(startTime,endTime);
        EntryShotParam param = m_curve.getShotParamValues(cycleTime);
        m_localCurve.pointArray = param.pointArray;
        m_localCurve.intervalArray = param.intervalArray;
        m_settingRange.setValue(m_localCurve);
    }

    /**
     * Makes the loaded curve the global one and calls onResume directly to reuse its reload path,
     * which makes that object m_localCurve and pushes its points and range into the view.
     */
    @Override
    public void onCurveLoadSuccess(EntryCurve curve) {
        EGlobal.globalCurve = curve;
        onResume();
    }


    /**
     * After the user confirms, sends delete_curve with the stored id. Any server response triggers
     * a fresh list fetch so the load panel shows the result, while a network error only shows a
     * toast.
     */
    @Override
    public void onCurveDelete(EntryCurveStore curve) {
        ViewDialogConfirm.show(this, "是否确认删除?", new ViewDialogConfirm.OnConfirmListener() {
            @Override
            public void onConfirmClick() {
                try{
                    JSONObject param = new JSONObject();
                    param.put("id",curve.id);
                    sendHttp("delete_curve",param,new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing status counts as -1 and therefore as a failure.
                            showToast(response.optInt("status", -1) == 0 ? "删除成功" : "删除失败");
                            updateCurveListData();
                        }
                    },new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast("删除失败");
                        }
                    });
                }
                catch (Exception e){

                }
            }
        });

    }

    /**
     * Uploads the view's points with the title and description from the save panel; gap, starttime
     * and endtime come from EGlobal.globalCurve rather than from m_localCurve. A null global curve
     * or a null user throws inside the try and ends in the save-failed toast. On status 0 the save
     * panel is hidden, and every failure path shows that same toast.
     */
    @Override
    public void onCurveSaveSubmit(String name, String desc) {
        JSONObject param = new JSONObject();
        try{
            EntryCurve node = EGlobal.globalCurve;
            JSONArray points = new JSONArray();
            List<EntryCurvePoint> pp = m_curve.getPointValues();
            for(int i=0;i<pp.size();i++){
                EntryCurvePoint p = pp.get(i);
                JSONObject pNode = new JSONObject();
                // Uses the same keys that updateCurveListData reads back (xval, yval, index), so
                // saved curves load with matching points.
                pNode.put("xval",p.xVal);
                pNode.put("yval",p.yVal);
                pNode.put("index",p.pointIndex);
                points.put(pNode);
            }
            param.put("uid",EGlobal.currentUser.id);
            param.put("uname",EGlobal.currentUser.name);
            param.put("title",name);
            param.put("content",desc);
            param.put("gap",node.cycleTime);
            param.put("starttime",node.rangeStart);
            param.put("endtime",node.rangeEnd);
            param.put("points",points);

            sendHttp("set_curve",param,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        int status = resp.getInt("status");
                        if(status == 0 ){
                            m_panelSave.setVisibility(View.INVISIBLE);
                        }
                        else{
                            showToast(getString(R.string.curve_error_save_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.curve_error_save_fail));
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showToast(getString(R.string.curve_error_save_fail));
                }
            });

        }
        catch (Exception e){
            e.printStackTrace();
            showToast(getString(R.string.curve_error_save_fail));
        }
    }

}
