/*
 * A touch-editable curve view in which four draggable anchor children define a smoothed curve
 * drawn over a grid, and a vertical control line marks a photo count. Dragging an anchor keeps it
 * inside the view and between its neighbours. Its x position is then turned into a photo count, a
 * time and a build time read off the curve, and all three are passed to the delegate. Size changes
 * recompute the anchor positions and the line's layout. Public getters pack the anchor heights
 * into bytes and the anchor spacing into per-segment photo counts.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.ECurveDelegate;
import com.minotro.magicaca.tool.ETool;

import java.util.ArrayList;
import java.util.List;

public class ViewCurve extends EBaseView
{
    /*代理*/
    public ECurveDelegate delegate = null;
    /*格子大小*/
    private int m_gridSize = 50;
    /*所有锚点*/
    private List<ViewCurvePoint> m_allPoints = new ArrayList<ViewCurvePoint>();
    /*线*/
    private View m_line = null;
    /*已经初始化过*/
    private boolean hasInit = false;
    /*是否可编辑（同时决定是否显示格子）*/
    private boolean m_editable = true;
    /*边界左*/
    private int borderLeft = 0;
    /*边界右*/
    private int borderRight = 0;
    /*边界上*/
    private int borderTop = 0;
    /*边界下*/
    private int borderBottom = 0;
    /*节点大小*/
    private int nodeSize = 0;
    /*间隙大小*/
    private int margin = 0;
    /*符合条件的拖拽点*/
    private ViewCurvePoint m_dragPoint = null;
    /*最大张数*/
    private int m_maxNumber = 0;
    /*最大拍摄时间*/
    private int m_maxBuildTime = 0;
    /*最大总的时间*/
    private long m_maxTime = 0;
    /* 画笔 */
    private Paint paint = new Paint();
    /* 路径 */
    private Path path = new Path();

    /**
     * Both constructors finish in doInit, so the line and the anchors exist before the first
     * onSizeChanged needs them.
     */
    public ViewCurve(Context context)
    {
        super(context);
        doInit();
    }

    public ViewCurve(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

    /**
     * 初始化
     */
    private void doInit()
    {
        // The guard keeps the line and the anchors from being added a second time if doInit runs
        // again.
        if (hasInit == false)
        {
            //初始化所有子视图
            initChildren();
            //初始化所有的点
            initPoints();
        }
        hasInit = true;
        // View groups skip onDraw by default, and without this call neither the grid nor the curve
        // would be painted.
        setWillNotDraw(false);
        //布局
        doLayout();
        // At construction the height and margin are both 0, so doLayout gives the line a height of
        // 0 until onSizeChanged lays it out again.
        invalidate();
    }

    /**
     * 初始化所有子视图
     */
    private void initChildren()
    {
        /*线*/
        m_line = new View(ctx);
        // The initial 2-pixel width is replaced by doLayout's fixed width of 5.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT);
        m_line.setLayoutParams(param);
        m_line.setBackgroundColor(getColor(R.color.shutter));
        addView(m_line);
    }

    /**
     * 获取锚点位置的集合
     *
     * @return
     */
    public List<Point> getPoints()
    {
        // Returns the anchors' centres, the positions setPoints takes.
        List<Point> result = new ArrayList<Point>();
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            ViewCurvePoint cp = m_allPoints.get(i);
            Point point = new Point((int) cp.getX() + nodeSize / 2, (int) cp.getY() + nodeSize / 2);
            result.add(point);
        }
        return result;
    }

    /**
     * 设置点
     *
     * @param vals   节点的集合
     * @param scaleX 横向放大倍数
     * @param scaleY 纵向放大倍数
     */
    public void setPoints(List<Point> vals, float scaleX, float scaleY)
    {
        // The loop stops at the shorter list, so extra values are ignored and extra anchors keep
        // their positions.
        for (int i = 0; i < vals.size() && i < m_allPoints.size(); i++)
        {
            Point point = vals.get(i);
            ViewCurvePoint cp = m_allPoints.get(i);
            // Each value is a centre, so half the node is subtracted before scaling: centre (100,
            // 200) with nodeSize 30 and scale 2 gives top-left (170, 370).
            float xPos = (point.x - nodeSize / 2) * scaleX;
            float yPos = (point.y - nodeSize / 2) * scaleY;
            // 多放大的，可能超出屏幕
            if (yPos + nodeSize > getHeight())
            {
                yPos = getHeight() - nodeSize;
            }
            // The end anchors are locked in x, so only their y changes here.
            cp.setX(xPos);
            cp.setY(yPos);
        }
    }

    /**
     * 设置能否编辑
     */
    public void setEditable(boolean enable)
    {
        // The editable flag also decides whether touches are handled and whether the grid is
        // drawn.
        m_editable = enable;
        if (m_editable)
        {
            m_line.setVisibility(VISIBLE);
        }
        else
        {
            m_line.setVisibility(GONE);
        }
        invalidate();
    }

    /**
     * 视图大小改变
     *
     * @param w    Current width of this view.
     * @param h    Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        //重置点
        resetPoints();
        //布局
        doLayout();
        invalidate();
    }

    /**
     * 布局
     */
    private void doLayout()
    {
        //写死
        int width = 5;
        //与Margin有关系
        int height = getHeight() - margin * 2;
        //设置线的位置
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        // The line is as tall as the view minus both margins and starts at (margin, margin);
        // getBuildTimeByNumber later moves its x.
        m_line.setLayoutParams(param);
        m_line.setY(margin);
        m_line.setX(margin);
    }

    /**
     * 第一次初始化时初始化所有的点
     */
    private void initPoints()
    {
        //设定曲线上的锚点数量
        int count = 4;
        //设置锚点大小
        nodeSize = (int) getRawSize(30);
        //设置子视图数量
        for (int i = 0; i < count; i++)
        {
            ViewCurvePoint point = new ViewCurvePoint(ctx);
            point.setIndex(i);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(nodeSize, nodeSize);
            point.setLayoutParams(param);
            if (i == 0 || i == 3)
            {
                point.setXDisable(true);
            }
            addView(point);
            m_allPoints.add(point);
            //刷新自己
            point.invalidate();
        }
    }

    /**
     * 重置所有点的位置（在Size改变的时候）
     */
    private void resetPoints()
    {
        //空开的位置15dp
        margin = (int) getRawSize(15);
        //获取可用地方的宽度高度
        int w = getWidth() - margin * 2;
        // With a width of 330 and a margin of 15, w is 300 and the gap is 100, so the anchor
        // centres fall at x 0, 100, 200 and 300, all at h / 2.
        int h = getHeight() - margin * 2;
        //设置边界
        borderLeft = 0;
        // Dragging is bounded by the whole view, not by the inset grid.
        borderRight = getWidth();
        borderTop = 0;
        borderBottom = getHeight();
        //设计点的位置
        int gap = w / (m_allPoints.size() - 1);
        int xPos = 0;
        int yPos = h / 2;
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            ViewCurvePoint point = m_allPoints.get(i);
            // Both locks are cleared before an anchor is moved, and the first and last anchors are
            // locked in x again afterwards.
            point.setXDisable(false);
            point.setYDisable(false);
            //设定位置
            point.setCenterX(xPos);
            point.setCenterY(yPos);
            if (i == 0 || i == m_allPoints.size() - 1)
            {
                point.setXDisable(true);
            }
            point.invalidate();
            xPos += gap;
        }
    }

    /**
     * 点击事件（不可编辑时吞掉所有事件）
     *
     * @param e
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // When the view is not editable it returns true, so it consumes every event without acting
        // on it.
        if (m_editable)
        {
            int action = e.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN claims the gesture only when it lands on an anchor. Otherwise
                    // false is returned, and the later move events are not handled here.
                    m_dragPoint = getDragPoint((int) e.getX(), (int) e.getY());
                    if (m_dragPoint != null) return true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    m_dragPoint = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (m_dragPoint == null) return false;
                    dragHandler((int) e.getX(), (int) e.getY());
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 处理拖拽
     *
     * @param x 手指的位置
     * @param y 手指的位置
     */
    private void dragHandler(int x, int y)
    {
        /*控制范围*/
        if (x < borderLeft)
        {
            x = borderLeft;
        }
        else if (x + nodeSize > borderRight)
        {
            x = borderRight - nodeSize;
        }

        if (y < borderTop)
        {
            y = borderTop;
        }
        else if (y + nodeSize > borderBottom)
        {
            y = borderBottom - nodeSize;
        }

        /*控制拖拽*/
        int index = m_dragPoint.getIndex();
        // An interior anchor is held between its neighbours' x, so the anchors never cross. This
        // keeps them in index order for the left-to-right scans in getBuildTimeByNumber and
        // getIntervalTimes.
        if (index > 0 && index < m_allPoints.size() - 1)
        {
            ViewCurvePoint pLast = m_allPoints.get(index - 1);
            ViewCurvePoint pNext = m_allPoints.get(index + 1);
            if (x < pLast.getX())
            {
                x = (int) pLast.getX();
            }
            else if (x > pNext.getX())
            {
                x = (int) pNext.getX();
            }
        }

        m_dragPoint.setX(x);
        m_dragPoint.setY(y);
        // The x is read back from the anchor because a locked end anchor ignores setX, and its
        // real position must drive the count.
        int fixedX = (int) m_dragPoint.getX();
        updateInfoByXpos(fixedX, true);
        invalidate();
    }

    /* 设置最大张数 */
    public void setMaxNumber(int val)
    {
        m_maxNumber = val;
    }

    /* 获取最大张数 */
    public int getMaxNumber()
    {
        return m_maxNumber;
    }

    /* 设置最大拍摄时间 */
    public void setMaxBuildTime(int val)
    {
        m_maxBuildTime = val;
        //重新设置拍摄时间控制，拍摄时间改变
        updateInfoByXpos((int) m_line.getX(), true);
    }

    /* 获取最大拍摄时间 */
    public int getMaxBuildTime()
    {
        return m_maxBuildTime;
    }

    /**
     * 设置最大总时间
     *
     * @param val 毫秒
     */
    public void setMaxTime(long val)
    {
        m_maxTime = val;
    }

    /**
     * 通过线的位置（X轴），获得当前张数
     *
     * @param x 线的位置，实际是锚点的位置
     * @return 张数
     */
    private int getNumberByXpos(int x)
    {
        int w = getWidth();
        // Before layout the width is 0, and this returns 0 rather than dividing.
        if (w == 0) return 0;
        // With width 300 and m_maxNumber 10, unit is 30 and x 95 gives 3. A count of 0 gives 0.
        float unit = (float) w / m_maxNumber;
        return (int) (x / unit);
    }

    /**
     * 通过对应的张数，获得所化的时间（单位：毫秒）
     *
     * @param number 张数
     * @return 时间 毫秒
     */
    private int getTimeByNumber(int number)
    {
        // With m_maxTime 10000 and m_maxNumber 10 the unit is 1000, so 3 photos give 3000 ms.
        if (m_maxTime == 0 || number == 0) return 0;

        float unit = m_maxTime / m_maxNumber;
        return (int) (number * unit);
    }

    /**
     * 通过张数，获得曲线上对应的拍摄时间，同时移动控制线
     * <p>
     * 先由张数确定控制线的x位置，再找出该位置所在的两个锚点，
     * 按两点连线求出y值，最后按最大拍摄时间换算。
     *
     * @param number 张数
     * @return 拍摄时间
     */
    private int getBuildTimeByNumber(int number)
    {
        // With width 300, m_maxNumber 10 and nodeSize 30, number 3 puts the line at 90 + 15 = 105.
        float unit = (float) getWidth() / m_maxNumber;
        int xPos = (int) (unit * number) + nodeSize / 2;
        // The line never goes past the right margin: with width 330 and margin 15 its x is at most
        // 315.
        if (xPos > getWidth() - margin)
        {
            xPos = getWidth() - margin;
        }
        m_line.setX(xPos);

        ViewCurvePoint hitPoint = null;
        // The scan finds the first anchor whose centre is at or to the right of the line. If none
        // is, the last anchor is used.
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            ViewCurvePoint cp = m_allPoints.get(i);
            // x轴以锚点中心点为准
            int x = (int) (cp.getX() + nodeSize / 2);
            if (xPos <= x)
            {
                hitPoint = cp;
                break;
            }
        }
        // 全部都小
        if (hitPoint == null)
        {
            hitPoint = m_allPoints.get(m_allPoints.size() - 1);
        }

        int index = hitPoint.getIndex();
        // For the first anchor, prevPoint is the anchor itself, so both centres are equal and the
        // flat branch below takes its y.
        ViewCurvePoint prevPoint = index - 1 < 0 ? m_allPoints.get(0) : m_allPoints.get(index - 1);

        Point prevCenter = new Point((int) (prevPoint.getX() + nodeSize / 2), (int) (prevPoint.getY() + nodeSize / 2));
        Point hitCenter = new Point((int) (hitPoint.getX() + nodeSize / 2), (int) (hitPoint.getY() + nodeSize / 2));

        float yValue;
        // Equal x values would divide by zero, and equal y values need no interpolation, so the
        // hit anchor's y is used.
        if (prevCenter.x == hitCenter.x || prevCenter.y == hitCenter.y)
        {
            yValue = hitCenter.y;
        }
        else
        {
            //求出斜率
            float slope = (float) (hitCenter.y - prevCenter.y) / (hitCenter.x - prevCenter.x);
            //求出y值
            yValue = (xPos - prevCenter.x) * slope + prevCenter.y;
        }

        //将y反转，y值为所要控制时间的高度
        yValue = getHeight() - yValue - nodeSize / 2;

        //最大总的所占的高度
        float yUnit = (float) (getHeight() - nodeSize) / m_maxBuildTime;

        return Math.round(yValue / yUnit);
    }

    /**
     * 通过照片的张数张控制线的位置
     *
     * @param number          张数
     * @param triggerDelegate 传给代理的触发标记
     */
    public void updateInfoByPhotoNumber(int number, boolean triggerDelegate)
    {
        // Uses the same unit as getNumberByXpos, so the count maps back to itself.
        float unit = (float) getWidth() / m_maxNumber;
        // Rounding up makes getNumberByXpos give back the same count: a unit of 30 and a count of
        // 3 give x 90, and 90 / 30 is 3.
        int xPos = (int) Math.ceil(unit * number);
        updateInfoByXpos(xPos, triggerDelegate);
    }

    /**
     * 通过控制线的位置，触发接口
     *
     * @param triggerDelegate 传给代理的触发标记
     */
    private void updateInfoByXpos(int x, boolean triggerDelegate)
    {
        // getBuildTimeByNumber also moves the control line, so the line follows every update sent
        // to the delegate.
        int photoNumber = getNumberByXpos(x);
        int time = getTimeByNumber(photoNumber);
        int buildTime = getBuildTimeByNumber(photoNumber);
        if (delegate != null)
        {
            delegate.curveInfoChange(photoNumber, time, buildTime, triggerDelegate);
        }
    }

    /**
     * 拖拽，返回当前拖拽的锚点
     *
     * @param x
     * @param y
     * @return
     */
    private ViewCurvePoint getDragPoint(int x, int y)
    {
        // The first anchor whose bounds contain the touch wins, and the bounds include their
        // edges.
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            ViewCurvePoint point = m_allPoints.get(i);
            int vx = (int) point.getX();
            int vy = (int) point.getY();
            int w = vx + point.getWidth();
            int h = vy + point.getHeight();
            if (x >= vx && x <= w)
            {
                if (y >= vy && y <= h)
                {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * 获取最后的拍摄时间
     *
     * @return
     */
    public int getLastPhotoBuildTime()
    {
        // The full count puts the line at the right-margin clamp, so this reads the curve's value
        // at its right edge.
        return getBuildTimeByNumber(m_maxNumber);
    }

    /**
     * 获取起始点的值
     *
     * @return byte[18]
     */
    public byte[] getStartValue()
    {
        // Each anchor adds three bytes from ETool.formatTimeByMillisec. Four anchors give 12
        // bytes, and zeros fill the rest up to 18.
        List<Byte> result = new ArrayList<Byte>();
        // y轴的单位长度
        float yUnit = (float) (getHeight() - nodeSize) / m_maxBuildTime;

        int h = getHeight();
        //获取所有的点
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            ViewCurvePoint cp = m_allPoints.get(i);
            // 以锚点中心点为准
            Point center = new Point((int) (cp.getX() + nodeSize / 2), (int) (cp.getY() + nodeSize / 2));
            // 将y单位长度转换为拍摄时间
            int val = (int) ((h - center.y - nodeSize / 2) / yUnit);
            // 将结果转换为二进制
            byte[] temp = ETool.formatTimeByMillisec(val);
            result.add(temp[0]);
            result.add(temp[1]);
            result.add(temp[2]);
        }
        // 数据补0，满6组
        int emptyCount = 18 - result.size();
        for (int i = 0; i < emptyCount; i++)
        {
            result.add((byte) 0x00);
        }

        byte[] temp = new byte[result.size()];
        for (int i = 0; i < result.size(); i++)
        {
            temp[i] = result.get(i);
        }
        return temp;
    }

    /**
     * 获取间隔的张数
     *
     * @return
     */
    public int[] getIntervalTimes()
    {
        // Width 300 and m_maxNumber 10 give an xUnit of 30. Interior anchors with top-left x 85
        // and 185 give cumulative counts 2 and 6. The result is [2, 4, 4, 0, 0], with the last
        // segment taking 10 - 6 and zeros filling up to five entries.
        List<Integer> result = new ArrayList<Integer>();
        float xUnit = (float) getWidth() / m_maxNumber;
        int totalCount = 0;
        for (int i = 1; i < m_allPoints.size() - 1; i++)
        {
            ViewCurvePoint cp = m_allPoints.get(i);
            int xPos = (int) cp.getX();
            int count = (int) (xPos / xUnit);
            int fixedCount = count - totalCount;
            result.add(fixedCount);
            totalCount += fixedCount;
        }
        result.add(m_maxNumber - totalCount);
        int emptyCount = 5 - result.size();
        for (int i = 0; i < emptyCount; i++)
        {
            result.add(0);
        }
        int[] temp = new int[result.size()];
        for (int i = 0; i < result.size(); i++)
        {
            temp[i] = result.get(i);
        }
        return temp;
    }

    /**
     * 获取所有的锚点
     *
     * @return
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private List<Point> getAllPoints()
    {
        // Builds the integer centre points that onDraw turns into the curve.
        List<Point> result = new ArrayList<Point>();
        for (int i = 0; i < m_allPoints.size(); i++)
        {
            Point point = new Point();
            ViewCurvePoint cp = m_allPoints.get(i);
            //获取子视图的中间位置
            point.x = (int) cp.getCenter().x;
            point.y = (int) cp.getCenter().y;
            result.add(point);
        }
        return result;
    }

    /**
     * 计算两个点距离
     *
     * @param p1
     * @param p2
     * @return
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private int calcPointsDistance(Point p1, Point p2)
    {
        // Straight-line distance, truncated: (0, 0) and (3, 4) give 5.
        int xDistance = p1.x > p2.x ? p1.x - p2.x : p2.x - p1.x;
        int yDistance = p1.y > p2.y ? p1.y - p2.y : p2.y - p1.y;
        return (int) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
    }

    /**
     * Implement this to do your drawing.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //空开的位置15dp
        int margin = (int) getRawSize(15);
        //获取可用地方的宽度高度
        int w = getWidth() - margin * 2;
        int h = getHeight() - margin * 2;

        /*画格子*/
        paint.setAntiAlias(true);
        //画笔样式，这里是空心
        paint.setStyle(Paint.Style.STROKE);
        //设置格子的颜色灰色
        paint.setColor(Color.DKGRAY);
        //设置格子的线的宽度
        paint.setStrokeWidth(1);
        path.reset();

        if (m_editable)
        {
            // With w 300 and m_gridSize 50, seven vertical lines are drawn, from 0 to 300 past the
            // margin.
            int xCount = w / m_gridSize + 1;
            int yCount = h / m_gridSize + 1;
            for (int i = 0; i < xCount; i++)
            {
                path.moveTo(m_gridSize * i + margin, margin + 0);
                path.lineTo(m_gridSize * i + margin, h + margin);
            }
            for (int i = 0; i < yCount; i++)
            {
                path.moveTo(margin + 0, m_gridSize * i + margin);
                path.lineTo(w + margin, m_gridSize * i + margin);
            }
            canvas.drawPath(path, paint);
            // 画格子外围的边框
            paint.setStrokeWidth(6);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(margin, margin, margin + w, margin + h, paint);
        }

        paint.setStrokeWidth(3);
        paint.setColor(getColor(R.color.shutter));
        paint.setStyle(Paint.Style.STROKE);
        List<Point> points = getAllPoints();
        List<Point> curvePoint = new ArrayList<Point>();
        Point lastAssistPoint = null;
        // The end anchors are kept as they are. Each interior anchor gets two helper points on a
        // line parallel to its neighbours' chord, at 20% of the shorter neighbour distance. For
        // four anchors the list becomes P0, a1, P1, b1, mid, a2, P2, b2, P3.
        for (int i = 0; i < points.size(); i++)
        {
            Point cp = points.get(i);
            // 首、尾两个点不生成辅助点
            if (i == 0 || i == points.size() - 1)
            {
                curvePoint.add(cp);
            }
            else
            {
                Point lastP = points.get(i - 1);
                Point nextP = points.get(i + 1);
                int r1 = calcPointsDistance(lastP, cp);
                int r2 = calcPointsDistance(nextP, cp);
                float assistDistance = (r1 < r2 ? r1 : r2) * 0.2f;
                float slope = (float) (Math.atan2(nextP.y - lastP.y, nextP.x - lastP.x));
                Point assistP1 = new Point((int) (assistDistance * Math.cos(slope) + cp.x), (int) (assistDistance * Math.sin(slope) + cp.y));
                Point assistP2 = new Point((int) (assistDistance * Math.cos(slope + Math.PI) + cp.x), (int) (assistDistance * Math.sin(slope + Math.PI) + cp.y));
                // The swap makes assistP1 the helper point on the left, so it faces the previous
                // anchor.
                if (assistP1.x > assistP2.x)
                {
                    Point temp = assistP1;
                    assistP1 = assistP2;
                    assistP2 = temp;
                }
                if (lastAssistPoint != null)
                {
                    // The midpoint between one anchor's right helper and the next anchor's left
                    // helper becomes a shared join point.
                    Point center = new Point((lastAssistPoint.x + assistP1.x) / 2,
                            (lastAssistPoint.y + assistP1.y) / 2);
                    curvePoint.add(center);
                }
                curvePoint.add(assistP1);
                curvePoint.add(cp);
                curvePoint.add(assistP2);
                lastAssistPoint = assistP2;
            }
        }
        path.reset();
        // Stepping by two over nine points draws four quadratic segments: (P0, a1, P1), (P1, b1,
        // mid), (mid, a2, P2) and (P2, b2, P3). Each shares its endpoints with its neighbours, and
        // the control points on either side of each join are collinear, so the curve is smooth.
        for (int i = 1; i < curvePoint.size() - 1; i += 2)
        {
            Point pLast = curvePoint.get(i - 1);
            Point pNow = curvePoint.get(i);
            Point pNext = curvePoint.get(i + 1);
            // 移动到本段起点
            path.moveTo(pLast.x, pLast.y);
            path.quadTo(pNow.x, pNow.y, pNext.x, pNext.y);
        }
        canvas.drawPath(path, paint);
    }
}
