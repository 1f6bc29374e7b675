/*
 * Custom Android RelativeLayout that shows a curve of value points over a grid and lets the user
 * drag those points with touch. Each value point becomes a child view in the curve group, placed
 * by scaling its x/y values into pixels using min/max bounds worked out from the points and the
 * start/end range. Touch drags move the touched point between its neighbours and convert its pixel
 * position back into values. onDraw draws the grid, clips the points to the window from max(range
 * start, current time) to the range end, and draws quadratic Bezier segments in three colours:
 * before, inside and after that window. Sizes are zero until layout finishes, so setup runs in
 * posted runnables: doLayout sizes the curve group, then replays the stored point list and range.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.entry.EntryCurvePoint;
import com.minotro.magicaca.entry.EntryShotParam;
import com.minotro.magicaca.tool.EColor;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 曲线界面组件
public class ViewCurve2 extends RelativeLayout {
    /**
     * Guards doInit so the two constructors inflate and wire the children only once.
     */
    private boolean m_hasInit = false;
    private RelativeLayout m_groupCurve = null;
    private RelativeLayout m_groupRange = null;
    private RelativeLayout m_groupAxisX = null;
    private RelativeLayout m_groupAxisY = null;
    private RelativeLayout m_tipsLineX = null;
    private RelativeLayout m_tipsLineY = null;
    private TextView m_tipsX = null;
    private TextView m_tipsY = null;

    private boolean m_isEnable     = true;  // 是否可触控
    private boolean m_isClipedCurve = true; // 是否启用裁剪模式
    private boolean m_isShowAxis    = true; // 是否显示坐标
    private int     m_pointSize     = 50;   // 节点大小
    private boolean m_isShowTips   = false; // 拖动时是否显示提示
    /**
     * Axis label views, kept between updateAxis calls and only added when more labels are needed
     * than already exist.
     */
    private List<TextView> m_allXAxis = new ArrayList<TextView>();
    private List<TextView> m_allYAxis = new ArrayList<TextView>();

    /**
     * Holds a key into m_allPoints, not a list position; setPointValues re-applies it after
     * rebuilding the points.
     */
    private int m_selectedPointIndex = 0;  // 当前选中的节点
    /**
     * adjustCurveAxisValue overwrites these four bounds whenever the points or the range change,
     * and all four pixel/value conversions divide by their spans.
     */
    private int m_maxXValue = 0;           // 最大X值
    private int m_maxYValue = 0;           // 最大Y值
    private int m_minXValue = 0;           // 最小X值
    private int m_minYValue = 0;           // 最小Y值

    // 修正剪切范围
    private int m_rangeStart = -1;
    /**
     * -1 means the range end is unset; adjustCurveAxisValue skips it then, and clipCurve ends up
     * with an empty window.
     */
    private int m_rangeEnd   = -1;

    /**
     * Snapshot buffer that adjustRange fills before changing the bounds and empties afterwards.
     */
    private List<EntryCurvePoint> m_pointTempArray  = new ArrayList<EntryCurvePoint>();  // 当前值临时存储
    /**
     * Point views keyed by point index. Most loops call get(i) for i from 0 to size-1, so the keys
     * must run 0..n-1 in left-to-right order.
     */
    private Map<Integer,ECurvePoint> m_allPoints    = new HashMap<Integer, ECurvePoint>();
    /**
     * Holds the same list object last passed to setPointValues, not a copy; doLayout replays it
     * after a resize.
     */
    private List<EntryCurvePoint>    m_orgData    = new ArrayList<EntryCurvePoint>();//保存初始化点的数据
    /**
     * Set on ACTION_DOWN when a point is hit and cleared on UP or CANCEL; MOVE events are ignored
     * while it is null.
     */
    private ECurvePoint              m_dragPoint = null;
    private boolean m_tipsVisible = false;

    /**
     * Values rebuilt by every clipCurve call, including interpolated window ends, sorted and
     * renumbered.
     */
    private List<EntryCurvePoint> m_cliedData   = new ArrayList<EntryCurvePoint>();  //裁剪后的点集合
    /**
     * Pixel positions of the clipped values inside the curve group; onDraw adds the group offset
     * before drawing with them.
     */
    private List<Point> m_clipedPoints = new ArrayList<Point>();
    /**
     * The first and last clipped positions, which onDraw uses to decide where the colour buckets
     * switch.
     */
    private Point m_clipedStartPoint=new Point();
    private Point m_clipedEndPoint=new Point();

    private Paint m_paintGrid = new Paint();
    /**
     * Single stroke paint for all curve parts; onDraw sets its colour and width again before each
     * drawPath.
     */
    private Paint p = new Paint();
    private Path m_path       = new Path();
    private Context ctx;
    /**
     * Number of grid cells on each axis. Labels go on every second grid line, so 10 cells give 6
     * labels per axis.
     */
    private int m_gridCount = 10;

    /**
     * Coefficients of the squared speed of the Bezier segment being sampled. onDraw sets them for
     * each segment before calling L and invertL, which read them.
     */
    private double A=0;
    private double B=0;
    private double C=0;
    /**
     * Number of samples taken along each Bezier segment.
     */
    private int step=40;

    public ViewCurve2(Context context) {
        super(context);
        ctx = context;
        doInit();
    }
    public ViewCurve2(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        doInit();
    }


    // 初始化
    private void doInit() {
        if (!m_hasInit) {
            m_hasInit = true;
            // ViewGroups skip onDraw by default, and this view draws the grid and curve itself in
            // onDraw.
            setWillNotDraw(false);// 允许执行 onDraw
            setClipChildren(false);

            initChildren();
            initEventListener();
        }
    }

    // 初始化子组件
    private void initChildren() {
        // Inflated without a parent, so the full-size layout params are set by hand before the
        // root is added.
        View root = LayoutInflater.from(ctx).inflate(R.layout.comp_curve2,null);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        root.setLayoutParams(param);
        m_groupCurve   = (RelativeLayout)root.findViewById(R.id.curve2_group_curve);
        m_groupRange   = (RelativeLayout)root.findViewById(R.id.curve2_group_range);
        m_groupAxisX   = (RelativeLayout)root.findViewById(R.id.curve2_group_axisX);
        m_groupAxisY   = (RelativeLayout)root.findViewById(R.id.curve2_group_axisY);
        m_tipsLineX   = (RelativeLayout)root.findViewById(R.id.curve2_tips_x_line);
        m_tipsLineY   = (RelativeLayout)root.findViewById(R.id.curve2_tips_y_line);
        m_tipsX       = (TextView)root.findViewById(R.id.curve2_tips_x);
        m_tipsY       = (TextView)root.findViewById(R.id.curve2_tips_y);
        addView(root);

        // 解决 view 的 getWidth() 返回0的问题
        root.post(new Runnable() {
            public void run() {
                doLayout();
            }
        });
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        m_isEnable = isEnabled;
    }

    // 初始化事件监听
    private void initEventListener(){
        // The listener sits on the curve group, so event coordinates are relative to it, the same
        // frame as the point views' getX/getY.
        m_groupCurve.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                boolean result = false;
                if(!m_isEnable) {
                    return result;
                }
                int action = e.getAction();
                switch( action ) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true only when a point is hit claims the gesture so MOVE
                        // events follow; a DOWN on empty space returns false and the rest of that
                        // gesture is not handled here.
                        m_dragPoint = getDragPoint((int) e.getX(), (int) e.getY());
                        if (m_dragPoint != null) {
                            setSelectedPointIndex(m_dragPoint.getIndex());
                            setTipsVisible(m_isShowTips);
                            result = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (m_dragPoint != null) {
                            dragHandler((int) e.getX(), (int) e.getY());
                            result = true;
                        }
                        break;
                    // Releasing or cancelling ends the drag and hides the tips, and the event is
                    // not consumed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        m_dragPoint = null;
                        setTipsVisible(false);
                        break;
                    default:
                        break;
                }

                return result;
            }

        });
    }

    // 取宽高中较大的值作为曲线宽度
    private int getCurveWidth(){
        // Every value/pixel conversion uses this and getCurveHeight. For example, a 200x300 group
        // maps as 300 wide and 200 tall, the same as a 300x200 group.
        int w = m_groupCurve.getWidth();
        int h = m_groupCurve.getHeight();
        if(w < h){
            w = h;
        }
        return w;
    }

    // 取宽高中较小的值作为曲线高度
    private int getCurveHeight(){
        int w = m_groupCurve.getWidth();
        int h = m_groupCurve.getHeight();
        if(w<h){
            h = w;
        }
        return h;
    }

    public float getRawSize(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,value, getResources().getDisplayMetrics());
    }

    private void doLayout(){
        int w = getWidth();
        int h = getHeight();

        // 预留节点位置，这样做了之后就不会出现节点被截断的情况了
        int margin = (int)getRawSize(m_pointSize)/2;
        int xOffset = margin;
        int yOffset = margin;
        // With axes shown, the axis groups' own sizes become the left and top offsets. For
        // example, a 1000x600 view with a 120 px wide Y axis, a 60 px tall X axis and a 50 px
        // margin gives an 830x490 curve area.
        if(getShowAxis()) {
            xOffset = m_groupAxisY.getWidth();
            yOffset = m_groupAxisX.getHeight();
            m_groupAxisX.setVisibility(View.VISIBLE);
            m_groupAxisY.setVisibility(View.VISIBLE);
        }else{
            m_groupAxisX.setVisibility(View.GONE);
            m_groupAxisY.setVisibility(View.GONE);
        }

        int curveWidth  = w-xOffset-margin;
        int curveHeight = h-yOffset-margin;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                curveWidth, curveHeight);

        m_groupCurve.setLayoutParams(param);
        m_groupCurve.setX(xOffset);
        m_groupCurve.setY(yOffset);

        // 布局完成前 m_groupCurve.getWidth() 取不到值，所以用 post 延后到布局之后再设置节点
        m_groupCurve.post(new Runnable() {
            public void run() {
                Log.w("curve","doLayout: "+m_groupCurve.getWidth()+"  "+m_groupCurve.getHeight());
                // Rebuilds the points from the stored list at the new size, then re-applies the
                // range; that step recomputes the bounds and moves the labels and range bar.
                setPointValues(m_orgData);
                updateRange(m_rangeStart, m_rangeEnd);
            }
        });

        setTipsVisible(false);
    }

    // 设置是否启用裁剪功能
    public void setClipCurve(boolean val){
        m_isClipedCurve = val;
        invalidate();
    }

    public boolean getClipCurve(){
        return m_isClipedCurve;
    }

    // 设置是否显示坐标
    public void setShowAxis(boolean val) {
        // Changing axis visibility changes the curve offsets and size, so the whole layout is
        // redone.
        m_isShowAxis = val;
        doLayout();
    }

    public boolean getShowAxis() {
        return m_isShowAxis;
    }

    // 设置节点大小
    public void setPointSize(int val) {
        // Takes effect only when the points are next rebuilt by setPointValues, for example
        // through doLayout.
        m_pointSize = val;
    }

    public int getPointSize() {
        return m_pointSize;
    }

    // 设置拖动时是否显示提示
    public void setShowTips(boolean val) {
        m_isShowTips = val;
    }

    public boolean getShowTips() {
        return m_isShowTips;
    }


    // 更新坐标
    private void updateAxis(){
        // Labels are placed in their axis groups using the curve group's offset, so each label
        // lines up with its grid line. For example, w=800 gives horSize=80; grid line i=4 sits at
        // 320 px, and its text comes from getXValueByPosition(320).
        float w = getCurveWidth();
        float h = getCurveHeight();
        int xOffset = (int)m_groupCurve.getX();
        int yOffset = (int)m_groupCurve.getY();
        float horSize = w / m_gridCount;
        float verSize = h / m_gridCount;
        int index     = 0;

        int nodeWidth  = m_groupAxisY.getWidth();
        int nodeHeight = m_groupAxisX.getHeight();
        for(int i=0;i<=m_gridCount;i++){
            // Only even grid lines get labels; label slot index is i/2.
            if(i%2==0){

                // A label is created only when this slot has none yet; its placeholder text is
                // replaced a few lines below.
                if(m_allXAxis.size() <= index){
                    m_allXAxis.add(createAxisLabel("index:"+index));
                    m_groupAxisX.addView(m_allXAxis.get(index));
                }
                float xPos = i*horSize+xOffset-nodeWidth/2;
                float yPos = 0;

                int xVal = getXValueByPosition((int) (i*horSize));
                m_allXAxis.get(index).setX(xPos);
                m_allXAxis.get(index).setY(yPos);
                // X labels are sized from the Y-axis group's width and the X-axis group's height,
                // so both axes use one label cell size.
                m_allXAxis.get(index).setWidth(nodeWidth);
                m_allXAxis.get(index).setHeight(nodeHeight);
                m_allXAxis.get(index).setText(ETool.formatTimeToString(xVal));

                if(m_allYAxis.size() <= index){
                    m_allYAxis.add(createAxisLabel("index:"+index));
                    m_groupAxisY.addView(m_allYAxis.get(index));
                }
                xPos = 0;
                yPos = i*verSize+yOffset-nodeHeight/2;

                // Because getYValueByPosition flips the axis, the top label (i=0) shows the
                // maximum Y and the bottom label shows the minimum.
                int yVal = getYValueByPosition((int) (i * verSize));
                m_allYAxis.get(index).setX(xPos);
                m_allYAxis.get(index).setY(yPos);
                m_allYAxis.get(index).setWidth(nodeWidth);
                m_allYAxis.get(index).setHeight(nodeHeight);
                m_allYAxis.get(index).setText(ETool.formatStringByMillisec(yVal));

                index++;
            }
        }

    }
    private void echo(String  str){
        Log.w("curve",str);
    }

    // 创建坐标标签
    private TextView createAxisLabel(String text){
        TextView t = new TextView(ctx);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(Color.TRANSPARENT);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        t.setText(text);

        return t;
    }

    // 设置当前节点值
    public void setSelectedPointIndex(int index) {
        // Highlights the point stored under this key and clears all others. The loop uses keys
        // 0..size-1, so an index that is not a key just clears every highlight.
        m_selectedPointIndex = index;
        for(int i=0;i<m_allPoints.size();i++){
            if(i == index) {
                m_allPoints.get(i).setHighLight(true);
            }else{
                m_allPoints.get(i).setHighLight(false);
            }
        }
    }

    // 获取当前节点值
    public int getSelectedPointIndex() {
        return m_selectedPointIndex;
    }

    // 节点个数
    public int getTotalPointCount(){
        return m_allPoints.size();
    }

    // 设置最大X值
    public void setMaxXValue(int val) {
        m_maxXValue = val;
    }

    public int getMaxXValue() {
        return m_maxXValue;
    }

    // 设置最大Y值
    public void setMaxYValue(int val) {
        m_maxYValue = val;
    }

    public int getMaxYValue() {
        return m_maxYValue;
    }

    // 设置最小X值
    public void setMinXValue(int val) {
        m_minXValue = val;
    }

    public int getMinXValue() {
        return m_minXValue;
    }

    // 设置最小Y值
    public void setMinYValue(int val) {
        m_minYValue = val;
    }

    public int getMinYValue() {
        return m_minYValue;
    }

    // 设置修正开始点
    public void setRangeStart(int val) {
        // Each range setter recomputes the bounds and the layout, so updateRange does that work
        // twice, once per end.
        m_rangeStart = val;
        adjustRange();
    }
    public int getRangeStart() {
        return m_rangeStart;
    }

    public void setRangeEnd(int val) {
        m_rangeEnd = val;
        adjustRange();
    }
    public int getRangeEnd() {
        return m_rangeEnd;
    }

    // 更新修正范围
    public void updateRange(int start,int end){
        setRangeStart(start);
        setRangeEnd(end);

        invalidate();
    }

    // 调整修正范围
    private void adjustRange() {
        // Saves each point's values, recomputes the bounds, then re-applies the saved values. As a
        // result the point views move to the new scale while their values stay the same.
        savePointValues();
        adjustCurveAxisValue(getPointValues());
        resumePointValues();

        // Places the range bar from start to end in pixels. For example, bounds 0..100 on a 500 px
        // width with range 20..60 give x=100 and width=200.
        int xStart = getXPositionByValue(m_rangeStart);
        int xEnd   = getXPositionByValue(m_rangeEnd);
        int width  = xEnd - xStart;
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                width,LayoutParams.MATCH_PARENT);
        m_groupRange.setLayoutParams(param);
        m_groupRange.setX(xStart);

        updateAxis();// 重新计算坐标
        invalidate();
    }

    public EntryCurvePoint getSelectedPointValue() {
        return getPointValueByIndex(m_selectedPointIndex);
    }


    // 节点对象转换为值
    public EntryCurvePoint getPointValueByIndex(int index) {
        // Returns a new value object built from the view's current state, so changing the result
        // does not move the point.
        ECurvePoint p = m_allPoints.get(index);
        return new EntryCurvePoint(p.getXVal(),p.getYVal(),p.getIndex());
    }

    public List<EntryCurvePoint> getPointValues() {
        List<EntryCurvePoint> result = new ArrayList<EntryCurvePoint>();
        // Output order follows keys 0..size-1, which is x order as long as the keys stay
        // renumbered.
        for(int i=0;i<m_allPoints.size();i++) {
            ECurvePoint p = m_allPoints.get(i);
            if(p != null) {
                EntryCurvePoint node = getPointValueByIndex(p.getIndex());
                result.add(node);
            }
        }

        return result;
    }

    // 保存值
    private void savePointValues() { m_pointTempArray = getPointValues(); }

    // 恢复值
    private void resumePointValues() {
        updatePointValues(m_pointTempArray);
        m_pointTempArray.clear();
    }

    // 更新值
    private void updatePointValues(List<EntryCurvePoint> values) {
        // Uses the current bounds, so it must run after adjustCurveAxisValue; entries whose index
        // is not a key are ignored.
        for(int i=0;i<values.size();i++){
            EntryCurvePoint node = values.get(i);
            if(m_allPoints.containsKey(node.pointIndex)){
                Point p = new Point(getXPositionByValue(node.xVal),getYPositionByValue(node.yVal));
                ECurvePoint cp = m_allPoints.get(node.pointIndex);
                cp.setXVal(node.xVal);
                cp.setYVal(node.yVal);
                cp.setLocation(p);
            }
        }
    }

    // 调整坐标值
    private void adjustCurveAxisValue(List<EntryCurvePoint> values){
        // -1 marks a bound that is not set yet, so the first node fills all four. With an empty
        // list all bounds stay -1 unless a range end widens X.
        int cMaxX = -1;
        int cMaxY = -1;
        int cMinX = -1;
        int cMinY = -1;
        for(int i=0;i<values.size();i++){
            EntryCurvePoint node = values.get(i);

            if(cMaxX<0)
                cMaxX = node.xVal;
            if(cMaxY<0)
                cMaxY = node.yVal;
            if(cMinX<0)
                cMinX = node.xVal;
            if(cMinY<0)
                cMinY = node.yVal;

            if(node.xVal > cMaxX)
                cMaxX = node.xVal;
            if(node.yVal > cMaxY)
                cMaxY = node.yVal;
            if(node.xVal < cMinX)
                cMinX = node.xVal;
            if(node.yVal < cMinY)
                cMinY = node.yVal;
        }

        // X 轴范围扩展到包含修正范围
        if(cMinX > m_rangeStart && m_rangeStart != -1){
            cMinX = m_rangeStart;
        }
        if(cMaxX < m_rangeEnd && m_rangeEnd != -1){
            cMaxX = m_rangeEnd;
        }

        setMinXValue(cMinX);
        setMinYValue(cMinY);
        setMaxXValue(cMaxX);
        setMaxYValue(cMaxY);
    }

    /**
     * For n points, returns all n y values and n-1 per-interval counts; it needs at least one
     * point, because the last y is read without a check.
     */
    public EntryShotParam getShotParamValues(int gap){
        EntryShotParam result = new EntryShotParam();
        List<EntryCurvePoint> pp = getPointValues();
        List<Integer> pointValues    = new ArrayList<Integer>();
        List<Integer> intervalValues = new ArrayList<Integer>();

        for(int i=0;i < pp.size()-1;i++){
            EntryCurvePoint p1 = pp.get(i);
            EntryCurvePoint p2 = pp.get(i + 1);
            int time  = p2.xVal - p1.xVal;

            // 按两点的平均值加间隔计算该区间内的次数
            int count = (time + gap) * 2  / ((p1.yVal + p2.yVal) / 1000 + gap * 2);

            pointValues.add(p1.yVal);
            intervalValues.add(count);
        }
        pointValues.add(pp.get(pp.size()-1).yVal);
        result.pointArray = pointValues;
        result.intervalArray = intervalValues;

        return result;
    }

    private int getXPositionByValue(int val){
        float w = getCurveWidth();
        // Linear scale from value to pixel. For example, bounds 0..200 on 400 px give unit 2, so
        // value 50 maps to 100.
        float unit  = w/(m_maxXValue-m_minXValue);
        float pos = unit*(val-m_minXValue);

        return (int)pos;
    }

    private int getYPositionByValue(int val){
        float h = getCurveHeight();
        // Pixel y grows downward, so larger values map higher. For example, bounds 0..600 on h=300
        // give unit 0.5, so value 150 maps to 300-75=225.
        float unit = h/(m_maxYValue-m_minYValue);
        float pos  = h-(val - m_minYValue)*unit;

        return (int)pos;
    }

    private int getXValueByPosition(int pos){
        float w    = getCurveWidth();
        // Inverse of getXPositionByValue, truncated to int; with bounds 0..200 on 400 px, pixel
        // 100 maps back to 50.
        float unit = (m_maxXValue - m_minXValue) / w;
        float value = pos*unit+m_minXValue;

        return (int)value;
    }

    private int getYValueByPosition(int pos){
        float h = getCurveHeight();
        float unit  = (m_maxYValue-m_minYValue)/h;
        // Inverse of getYPositionByValue; pixel 225 on h=300 with bounds 0..600 maps back to
        // (75)*2=150.
        float value = (h-pos)*unit+m_minYValue;

        return (int)value;
    }

    // 根据X值 计算Y值
    private int getYValueByXVal(int val){
        // Finds the first point whose center is at or right of val's pixel, then interpolates
        // linearly toward the point under the previous key. It returns 0 when no point lies at or
        // right of val, or when the match is key 0, because m_allPoints.get(-1) gives null.
        int xPos = getXPositionByValue(val);
        ECurvePoint firstPoint = null;
        ECurvePoint secondPoint = null;

        for(int i=0;i<m_allPoints.size();i++){
            ECurvePoint v = m_allPoints.get(i);
            int x = v.getCenter().x;
            if(xPos<=x){
                secondPoint = v;
                break;
            }
        }
        if(secondPoint == null){
            return 0;
        }
        int index = secondPoint.getIndex();
        firstPoint = m_allPoints.get(index - 1);

        if(firstPoint == null){
            return 0;
        }
        Point p1 = firstPoint.getCenter();
        Point p2 = secondPoint.getCenter();

        int yPos = p2.y;
        // When the two centers share an x or a y, the second point's y is used as is. Otherwise y
        // follows the line between them; for example, centers (0,100) and (100,0) at x=25 give
        // y=75.
        if(p1.x != p2.x && p1.y != p2.y){
            float slope = (float)(p2.y-p1.y)/(float)(p2.x-p1.x);
            yPos = (int)(slope*(xPos - p1.x)+p1.y);
        }
        return getYValueByPosition(yPos);
    }
    public void setPointValues(List<EntryCurvePoint> values) {
        // Stores the caller's list object, clears every point view, and sets the bounds from these
        // values before any point is placed.
        m_orgData=values;
        clearAllPoints();
        adjustCurveAxisValue(values);

        for(int i=0;i<values.size();i++) {
            EntryCurvePoint node = values.get(i);

            ECurvePoint p = new ECurvePoint(ctx);

            // 动态添加控件
            m_groupCurve.addView(p);

            int xPos = getXPositionByValue(node.xVal);
            int yPos = getYPositionByValue(node.yVal);

            p.setXVal(node.xVal);
            p.setYVal(node.yVal);
            // The map key comes from the caller's pointIndex, so callers must number points 0..n-1
            // in x order. sortPointByXVal does that numbering.
            p.setIndex(node.pointIndex);
            // m_pointSize is in dp and is converted to px here.
            p.setPointSize((int) getRawSize(m_pointSize));
            p.setLocation(new Point(xPos, yPos));

            m_allPoints.put(p.getIndex(), p);
        }

        updateAxis();

        // Re-applies the earlier selection so the highlight survives the rebuild.
        if(m_allPoints.size() > 0) {
            setSelectedPointIndex(m_selectedPointIndex);
        }

        invalidate();
    }

    // 根据index删除点
    public void deletePointByIndex(int index) {
        // After removal the remaining points are given new keys 0..n-1 by x position, so the rest
        // of the code can keep looping with get(i). Bounds are not recomputed here.
        m_groupCurve.removeView(m_allPoints.get(index));
        m_allPoints.remove(index);

        m_allPoints = sortPointByXPosition();

        invalidate();
    }

    // 根据值添加节点
    public void addPointByValue(int xVal, int yVal){
        List<EntryCurvePoint> tempPoints = new ArrayList<EntryCurvePoint>();
        List<EntryCurvePoint> orgPoints  = getPointValues();
        for(int i=0;i<orgPoints.size();i++){
            tempPoints.add(orgPoints.get(i));
        }
        // The new point gets index -1. On an x tie the comparator puts it before the existing
        // point, and then all points are given new indices.
        tempPoints.add(new EntryCurvePoint(xVal, yVal, -1));
        tempPoints = sortPointByXVal(tempPoints);

        adjustCurveAxisValue(tempPoints);
        setPointValues(tempPoints);

        // 选中新添加的节点
        for(int i=0;i<tempPoints.size();i++){
            // Selects the first point whose values match the new one, using the new index given
            // after sorting.
            if(tempPoints.get(i).xVal == xVal && tempPoints.get(i).yVal == yVal){
                setSelectedPointIndex(i);
                break;
            }
        }

        // Re-applying the range recomputes the bounds so they include the range, and moves the
        // rebuilt points to that scale.
        updateRange(m_rangeStart, m_rangeEnd);
        invalidate();
    }

    // 根据位置排序
    private Map<Integer, ECurvePoint> sortPointByXPosition(){
        List<ECurvePoint> tempPoint = new ArrayList<ECurvePoint>();
        Map<Integer, ECurvePoint> result = new HashMap<Integer, ECurvePoint>();

        for(Integer key: m_allPoints.keySet()){
            tempPoint.add(m_allPoints.get(key));
        }

        Collections.sort(tempPoint, new Comparator<ECurvePoint>() {
            public int compare(ECurvePoint p1, ECurvePoint p2) {
                int r = 0;
                int p1Pos = p1.getCenter().x;
                int p2Pos = p2.getCenter().x;
                if(p1Pos>p2Pos){
                    r = 1;
                }
                else if(p1Pos<p2Pos){
                    r = -1;
                }
                return r;
            }
        });

        for(int i=0;i<tempPoint.size();i++){
            ECurvePoint p = tempPoint.get(i);
            p.setIndex(i);
            result.put(i, p);
        }

        return result;
    }


    // 根据值排序
    public List<EntryCurvePoint> sortPointByXVal(List<EntryCurvePoint> values) {
        Collections.sort(values, new Comparator<EntryCurvePoint>() {
            public int compare(EntryCurvePoint p1, EntryCurvePoint p2) {
                int result = 0;
                if(p1.xVal == p2.xVal){
                    if(p1.pointIndex > p2.pointIndex){
                        result = 1;
                    }
                    else{
                        result = -1;
                    }
                }
                else if(p1.xVal>p2.xVal){
                    result = 1;
                }
                else if(p1.xVal<p2.xVal){
                    result = -1;
                }
                return result;
            }
        });

        for(int i=0;i<values.size();i++){
            values.get(i).pointIndex = i;
        }
        return values;
    }

    // 更新节点
    public void updatePointByValue(int index, int xVal, int yVal){
        // Edits a copy of the values, then rebuilds every point view from it. If the index is not
        // found, the points are rebuilt unchanged.
        List<EntryCurvePoint> allPoints = getPointValues();
        for(int i=0;i<allPoints.size();i++){
            if(allPoints.get(i).pointIndex == index){
                allPoints.get(i).xVal = xVal;
                allPoints.get(i).yVal = yVal;
                break;
            }
        }

        adjustCurveAxisValue( allPoints);

        setPointValues(allPoints);
        updateRange(m_rangeStart, m_rangeEnd);

        invalidate();
    }



    // 清空所有的节点
    private void clearAllPoints() {
        // Each view is removed from the curve group before the map is cleared, so no views from an
        // earlier build are left on screen.
        for(Integer key: m_allPoints.keySet()){
            m_groupCurve.removeView(m_allPoints.get(key));
        }
        m_allPoints.clear();
    }

    // 获取拖拽节点
    private ECurvePoint getDragPoint(int x,int y) {
        // Hit test against each point view's bounding box in curve-group coordinates; when views
        // overlap, the lowest key wins.
        ECurvePoint result = null;
        ECurvePoint point = null;

        for(int i=0;i<m_allPoints.size();i++){
            point = m_allPoints.get(i);

            int vx = (int)point.getX();
            int vy = (int)point.getY();
            int w  = vx+point.getWidth();
            int h  = vy+point.getHeight();

            if(x>=vx && x<=w && y>=vy && y<=h){
                result = point;
                break;
            }
        }

        return result;
    }

    // 更新提示信息,主要是确保准确度便于触控
    private void updateTips(){
        if(m_tipsVisible && m_dragPoint != null){
            // The tip labels are moved into this view's coordinates by adding the curve group's
            // offset and centred on the point; the guide lines use the raw center.
            int xPos = m_dragPoint.getCenter().x;
            int yPos = m_dragPoint.getCenter().y;

            m_tipsX.setX(xPos + m_groupCurve.getX() - (m_tipsX.getWidth() / 2));
            m_tipsY.setY(yPos + m_groupCurve.getY() - (m_tipsY.getHeight() / 2));
            m_tipsLineY.setX(xPos);
            m_tipsLineX.setY(yPos);

            int xVal = m_dragPoint.getXVal();
            int yVal = m_dragPoint.getYVal();
            m_tipsX.setText(ETool.formatTimeToString(xVal));
            m_tipsY.setText(ETool.formatStringByMillisec(yVal));
        }
    }

    // 设置提示信息是否可见,默认的提示信息是不可见的
    private void setTipsVisible(boolean visible) {
        m_tipsVisible = visible;

        if(visible){
            m_tipsX.setVisibility(View.VISIBLE);
            m_tipsY.setVisibility(View.VISIBLE);

            m_tipsLineX.setVisibility(View.VISIBLE);
            m_tipsLineY.setVisibility(View.VISIBLE);
        }else{
            m_tipsX.setVisibility(View.GONE);
            m_tipsY.setVisibility(View.GONE);

            m_tipsLineX.setVisibility(View.GONE);
            m_tipsLineY.setVisibility(View.GONE);
        }
    }

    // 拖拽处理
    private void dragHandler(int x, int y) {
        // 处理边界
        int borderLeft = 0;
        int borderRight = m_groupCurve.getWidth();
        int borderTop = 0;
        int borderBottom = m_groupCurve.getHeight();
        if(x < borderLeft) {
            x = borderLeft;
        }
        else if( x > borderRight) {
            x = borderRight;
        }
        if(y < borderTop) {
            y = borderTop;
        }else if(y > borderBottom){
            y = borderBottom;
        }

        // 处理节点冲突
        int index = m_dragPoint.getIndex();

        ECurvePoint pNext = m_allPoints.get(index+1);
        // Missing neighbours (first or last point) give null, so that side has only the area
        // limit.
        if(pNext != null) {
            int nextXPos = (int) (pNext.getX() + pNext.getWidth() / 2);
            if (x > nextXPos) {
                x = nextXPos;
            }
        }

        ECurvePoint pLast = m_allPoints.get(index-1);
        if(pLast != null) {
            int lastXPos = (int) (pLast.getX() + pLast.getWidth()/2);
            if(x < lastXPos) {
                x = lastXPos;
            }
        }

        // 更新节点信息
        int xVal = getXValueByPosition(x);
        int yVal = getYValueByPosition(y);
        m_dragPoint.setXVal(xVal);
        m_dragPoint.setYVal(yVal);
        m_dragPoint.setLocation(x,y);

        // 更新提示信息
        if(m_isShowTips) {
            updateTips();
        }

        invalidate();
    }


    // 获取点集合
    private List<Point> getAllPoints(){
        List<Point> result = new ArrayList<Point>();
        for(int i=0;i<m_allPoints.size();i++) {
            Point p = new Point();
            ECurvePoint v = m_allPoints.get(i);

            // Centers are shifted by the curve group's offset, because onDraw paints on this
            // view's canvas, not on the group's.
            p.x = (int) (v.getCenter().x + m_groupCurve.getX());
            p.y = (int) (v.getCenter().y + m_groupCurve.getY());

            result.add(p);
        }

        return result;
    }

    // 计算两个点之间的距离
    private int calcPointsDistance(Point p1, Point p2) {
        int xDistance = Math.abs(p1.x - p2.x);
        int yDistance = Math.abs(p1.y - p2.y);

        // Euclidean distance truncated to int; for example, offsets 3 and 4 give 5.
        return  (int)Math.sqrt(xDistance * xDistance + yDistance * yDistance);
    }

    // 按修正范围和当前时间裁剪点集
    public List<EntryCurvePoint> clipCurve(int now) {
        m_cliedData.clear();
        m_clipedPoints.clear();

        List<EntryCurvePoint> pointValues;
        // With clipping off, all values are returned and the clipped lists stay empty.
        if(!getClipCurve()) {
            pointValues = getPointValues();
        }
        else {
            pointValues = new ArrayList<EntryCurvePoint>();

            if(m_allPoints.size() == 0) {
                return pointValues;
            }

            int fixStart = getRangeStart();//修正前的上下限

            int fixEnd   = getRangeEnd();

            EntryCurvePoint firstPoint = getPointValueByIndex(0);

            EntryCurvePoint lastPoint = getPointValueByIndex(m_allPoints.size() - 1);

            // The window starts at the latest of range start, now and the first point, and ends at
            // the earlier of range end and the last point.
            if(fixStart<now){
                fixStart=now;
            }
            if(fixStart < firstPoint.xVal) {
                fixStart = firstPoint.xVal;
            }

            if(fixEnd > lastPoint.xVal) {
                fixEnd = lastPoint.xVal;
            }

            // An empty or outside window returns an empty list. An unset range end (-1) always
            // ends here.
            if( fixEnd < fixStart ||
                    lastPoint.xVal < fixStart ||
                    firstPoint.xVal > fixEnd) {
                return pointValues;
            }
            // 处理修正的起始点
            if(fixStart > firstPoint.xVal) {
                EntryCurvePoint fixStartPoint = new EntryCurvePoint(fixStart,getYValueByXVal(fixStart),-1);
                m_cliedData.add(fixStartPoint);
            }

            // 处理修正的结束点
            if(fixEnd < lastPoint.xVal) {
                EntryCurvePoint fixEndPoint = new EntryCurvePoint(fixEnd,getYValueByXVal(fixEnd),-1);
                m_cliedData.add(fixEndPoint);
            }

            // 裁剪数据
            int xVal = -1;
            int yVal = -1;
            for(int i=0;i<m_allPoints.size();i++) {
                ECurvePoint v = m_allPoints.get(i);
                xVal = v.getXVal();

                if(xVal < fixStart || xVal > fixEnd) {
                    continue;
                }

                yVal = v.getYVal();
                EntryCurvePoint node = new EntryCurvePoint(xVal,yVal,v.getIndex());
                m_cliedData.add(node);
            }

            // Sorting puts the interpolated ends in x order and renumbers all entries 0..n-1.
            m_cliedData = sortPointByXVal(m_cliedData);

            // 裁剪点

            for(int i=0;i<m_cliedData.size();i++) {
                EntryCurvePoint d = m_cliedData.get(i);
                Point p = new Point(getXPositionByValue(d.xVal),getYPositionByValue(d.yVal));
                m_clipedPoints.add(p);

                // The start and end positions are only replaced when there are at least one and
                // two clipped entries; otherwise the earlier positions stay.
                if(i == 0) {
                    m_clipedStartPoint = p;
                }
                else if(i == m_cliedData.size() -1) {
                    m_clipedEndPoint = p;
                }
            }

            pointValues = m_cliedData;
        }


        return pointValues;
    }

    // 计算曲线的主点和辅助点
    private List<Point> calcCurvePoints(List<Point> points){
        // Builds the list drawn by onDraw: the first point, then for each inner point [midpoint
        // (from the second inner point on), left assist, point, right assist], then the last
        // point. Three points give [P0,a1,P1,a2,P2]; onDraw reads this in triples (end, control,
        // end).
        List<Point> curvePoint     = new ArrayList<Point>(); // 存储曲线点
        Point       lastAssistPoint = null;                  // 上一个辅助点
        for(int i=0;i<points.size();i++){
            Point cp = points.get(i);
            if(i==0 || i==points.size()-1){
                // 头尾点不需要计算辅助点
                curvePoint.add(cp);
            }
            else{
                // 获取上一个点和下一个点
                Point lastP = points.get(i - 1);
                Point nextP = points.get(i + 1);

                // 计算出两个点之间最短的距离
                int r1 = calcPointsDistance(lastP, cp);
                int r2 = calcPointsDistance(nextP, cp);

                // Assist points lie on the line from the previous to the next point, at 0.2 times
                // the shorter neighbour distance. For example, distances 100 and 50 give an offset
                // of 10.
                float assistDistance = (r1<r2 ? r1 : r2) * 0.2f; // 偏移的距离
                float slope = (float)Math.atan2(nextP.y-lastP.y,nextP.x-lastP.x); // 计算出两点连线的角度

                // 根据距离 锚点 和弧度获取两个辅助点
                Point assistP1 = new Point((int)(assistDistance*Math.cos(slope)+cp.x),(int)(assistDistance*Math.sin(slope)+cp.y));
                Point assistP2 = new Point((int)(assistDistance*Math.cos(slope+Math.PI)+cp.x),(int)(assistDistance*Math.sin(slope+Math.PI)+cp.y));

                // 调准辅助点的顺序（靠左的点在前面），这里假设所有的点都是从左到右的
                if(assistP1.x > assistP2.x){
                    Point temp = assistP1;
                    assistP1 = assistP2;
                    assistP2 = temp;
                }

                // 上一个辅助点和这个辅助点的中点作为主点压入数组
                if(lastAssistPoint != null){
                    // The midpoint of two facing assist points becomes a segment end. Its two
                    // controls lie on one line through it, so adjacent segments meet without a
                    // kink.
                    Point center = new Point((lastAssistPoint.x+assistP1.x)/2,(lastAssistPoint.y+assistP1.y)/2);
                    curvePoint.add(center);
                }

                curvePoint.add(assistP1);
                curvePoint.add(cp);
                curvePoint.add(assistP2);

                // 存储当前的辅助点
                lastAssistPoint = assistP2;
            }
        }

        return curvePoint;
    }

    /**
     * Redrawing reruns clipCurve with the current time, so the window start moves forward.
     */
    public void updateProgress(){
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制网格
        float w = m_groupCurve.getWidth();
        float h = m_groupCurve.getHeight();

        // Runs first so the clipped start/end positions used for colouring are current for this
        // frame.
        this.clipCurve(ETool.getCurrentTimeSec());//改变曲线点集
        //贝塞尔曲线绘制的大致思路  获取点集---->计算启始点 终止点---->根据公式画从几个点开始的曲线---->计算曲线长度---->绘制

        float horSize = w / m_gridCount;
        float verSize = h / m_gridCount;
        float xOffset = m_groupCurve.getX();
        float yOffset = m_groupCurve.getY();


        m_paintGrid.setColor(Color.DKGRAY);
        m_paintGrid.setStrokeWidth(4);
        m_paintGrid.setStyle(Paint.Style.STROKE);
        canvas.drawRect(xOffset, yOffset, w + xOffset, h + yOffset, m_paintGrid );

        m_path.reset();
        m_paintGrid.setStrokeWidth(1);
        m_paintGrid.setColor(Color.DKGRAY);
        m_paintGrid.setStyle(Paint.Style.STROKE);
        for(int i=0;i<=m_gridCount;i++){
            float xPos = i*horSize+xOffset;
            m_path.moveTo(xPos,yOffset);
            m_path.lineTo(xPos,h+yOffset);
        }

        for(int i=0;i<=m_gridCount;i++){
            float yPos = i*verSize+yOffset;
            m_path.moveTo(xOffset,yPos);
            m_path.lineTo(w+xOffset,yPos);
        }
        canvas.drawPath(m_path, m_paintGrid);


        //-----------------------修正区域判断------------------------
        int[] lineColors = new int[] {Color.WHITE, EColor.COLOR_SHUTTER,Color.WHITE };
        int[] lineWidth = new int[]{2,5,2};

        if(!getClipCurve()) {
            lineColors = new int[] {EColor.COLOR_SHUTTER, EColor.COLOR_SHUTTER,EColor.COLOR_SHUTTER };
            lineWidth = new int[]{5,5,5};
        }

        // 只使用一个画笔
        p.setStrokeWidth(lineWidth[0]);
        p.setAntiAlias(true);//设置画笔抗锯齿的功能
        p.setColor(lineColors[0]);
        p.setStyle(Paint.Style.STROKE);

        List<Point> points = getAllPoints();
        List<Point> curvePoint = calcCurvePoints(points);//curvePoint为所有用到的点的集合

        m_path.reset();

        //-----------------------画直线-----------------------

        //若只有两个点，则不需要画贝塞尔曲线，只需要划直线
        if (curvePoint.size() == 2){
            m_path.moveTo(curvePoint.get(0).x, curvePoint.get(0).y);
            m_path.lineTo(curvePoint.get(1).x, curvePoint.get(1).y);
            canvas.drawPath(m_path, p);
            //---------------重新画修正区域直线
            if(m_clipedPoints.size() == 2) {
                m_path.reset();
                p.setColor(lineColors[1]);
                p.setStrokeWidth(lineWidth[1]);
                m_path.moveTo(m_clipedPoints.get(0).x + xOffset,m_clipedPoints.get(0).y + yOffset);
                m_path.lineTo(m_clipedPoints.get(1).x + xOffset,m_clipedPoints.get(1).y + yOffset);
                canvas.drawPath(m_path, p);
            }

        }else{

            //-------------------画贝塞尔曲线-----------------------

            List<List<Point>> lines=new ArrayList<List<Point>>();

            //定义三个集合，分别保存对应索引颜色的点集合
            lines.add(new ArrayList<Point>());
            lines.add(new ArrayList<Point>());
            lines.add(new ArrayList<Point>());
            int lineIndex = 0;

            // With i on odd positions, each triple is (end, control, end). Five entries give
            // triples at i=1 and 3; nine entries give four triples.
            for (int i=1; i<curvePoint.size()-1; i+=2){

                Point p0 = curvePoint.get(i-1);//前辅助点
                Point p1 = curvePoint.get(i);//主点
                Point p2 = curvePoint.get(i+1);//后辅助点

                // For B(t)=(1-t)²p0+2(1-t)t·p1+t²p2, B'(t)=b+2at, with a=p0-2p1+p2 and b=2(p1-p0).
                // So |B'|² = A t² + B t + C.
                double ax = p0.x - 2*p1.x + p2.x;
                double ay = p0.y - 2*p1.y + p2.y;
                double bx = 2*p1.x - 2*p0.x;
                double by = 2*p1.y - 2*p0.y;

                A = 4 * (ax * ax + ay * ay);
                B = 4 * (ax * bx + ay * by);
                C = (bx * bx + by * by);

                // Total arc length of this segment, from t=0 to t=1.
                double totalLength = L(1);

                for(int j = 0; j < step; j++)                    {
                    // Samples are spaced evenly by arc length rather than by t: the target length
                    // is j/step of the total, and invertL finds the t that reaches it. The t=1 end
                    // is not sampled; the next segment starts there.
                    double t = (double)j / (double)step;
                    double l = t * totalLength;
                    t = invertL(t, l);

                    //贝塞尔曲线公式
                    double xPos = (1.0 - t) * (1.0 - t) * p0.x;
                    xPos += 2 * (1.0 - t) * t * p1.x + t * t * p2.x;
                    double yPos = (1.0 - t) * (1.0 - t) * p0.y;
                    yPos += 2 * (1.0 - t) * t * p1.y + t * t * p2.y;

                    // Samples are clamped to the grid rectangle in this view's coordinates.
                    if(xPos < xOffset) {
                        xPos = xOffset;
                    }else if(xPos > w + xOffset){
                        xPos = w + xOffset;
                    }

                    if(yPos < yOffset){
                        yPos = yOffset;
                    }else if(yPos > h + yOffset){
                        yPos = h + yOffset;
                    }

                    // If the curve's first point lies within 1 px of the clipped start, the window
                    // begins at the first point, so drawing starts in the inside bucket.
                    if(Math.abs(points.get(0).x - xOffset - m_clipedStartPoint.x) <= 1) {
                        lineIndex = 1;
                    }

                    // A sample goes to the after bucket only when both it and its segment's end
                    // are more than 1 px past the clipped end. Otherwise it goes inside once it
                    // passes the clipped start; before that it stays in the current bucket.
                    if ((xPos  - xOffset - m_clipedEndPoint.x) > 1
                            && ((p2.x- xOffset - m_clipedEndPoint.x) > 1)){
                        lineIndex = 2;
                    } else if((xPos  - xOffset - m_clipedStartPoint.x) > 1) {
                        lineIndex = 1;
                    }

                    Point p = new Point((int)xPos, (int)yPos);
                    lines.get(lineIndex).add(p);
                }

            }

            // Each bucket is drawn as a polyline with its own colour and width; empty buckets are
            // skipped.
            for(int i = 0; i < lines.size(); i++) {
                List<Point> nodes = lines.get(i);
                if(nodes.size() == 0) {
                    continue;
                }

                m_path.reset();
                p.setColor(lineColors[i]);
                p.setStrokeWidth(lineWidth[i]);

                // 相邻点连成折线
                for(int j  = 0; j < nodes.size() -1; j ++) {
                    Point p1 = nodes.get(j);
                    Point p2 = nodes.get(j+1);
                    m_path.moveTo(p1.x,p1.y);
                    m_path.lineTo(p2.x,p2.y);
                }

                canvas.drawPath(m_path, p);

            }



        }//else

    }//onDraw


    //--------------------------------------------下面是求长度用的函数

    private double s(double t)
    {
        // Speed |B'(t)| of the current segment; as the derivative of L, it is the divisor in the
        // Newton step.
        return Math.sqrt(A * t * t + B * t + C); //将s单独抽出来
    }

    /**
     * Closed-form arc length from 0 to t of sqrt(A t² + B t + C). It reads the A/B/C fields, so it
     * is only valid after onDraw has set them for the segment.
     */
    private double L(double t)
    {
        double temp1 = Math.sqrt(C + t * (B + A * t));
        double temp2 = 2 * A * t * temp1 + B * (temp1 - Math.sqrt(C));
        double temp3 = Math.log(B + 2 * Math.sqrt(A) * Math.sqrt(C));
        double temp4 = Math.log(B + 2 * A * t + 2 * Math.sqrt(A) * temp1);
        double temp5 = 2 * Math.sqrt(A) * temp2;
        double temp6 = (B * B - 4 * A * C) * (temp3 - temp4);

        return (temp5 + temp6) / (8 * Math.pow(A, 1.5));
    }

    // 用牛顿迭代求长度 l 对应的参数 t，不收敛时返回 0
    private double invertL(double t, double l)
    {
        // Starts from the sample fraction; on a segment with constant speed, L(t)=t·total holds
        // exactly, so the first step changes nothing and the loop ends at once.
        double t1 = t;
        double t2;

        while(true) {

            // Newton step on L(t)-l, using L'(t)=s(t).
            t2 = t1 - (L(t1) - l) / s(t1);

            if(Math.abs(t1 - t2) < 0.001) {
                break;
            }

            // A NaN from the formula stops the loop and yields t=0, so that sample falls on the
            // segment's start point.
            if(Double.isNaN(t1) || Double.isNaN(t2)) {
                t2 = 0f;
                break;
            }

            t1 = t2;
        }

        return t2;
    }

}
