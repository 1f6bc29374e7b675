/*
 * Builds an iris-style shutter from eight Layer children placed around a circle plus one extra
 * layer copied from the first, and forwards flushShutter, openShutter and closeShutter to every
 * one of them. The children are created once, on the first size change, because their size and
 * positions come from the view's width and height; later size changes keep that first geometry.
 * onDraw clips the canvas to the circle centred in the view with half its height as radius.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.minotro.magicaca.component.EBaseView;

import java.util.ArrayList;
import java.util.List;

public class ViewShutter extends EBaseView
{

    private final float Radio  = 0.8410814f;

    private final float RadioA = 0.13397458f;

    private boolean hasInit = false;

    private Path path = new Path();

    private List<Layer> allShutters = new ArrayList<Layer>();

    private boolean hasInitChildren = false;

    public ViewShutter ( Context context )
    {
        super( context );
        doInit();
    }

    public ViewShutter ( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        doInit();
    }

    private void doInit()
    {
        if ( !hasInit )
        {
            hasInit = true;
            setBackgroundColor( Color.TRANSPARENT );
            setWillNotDraw( false );
        }
    }

    public void flushShutter ()
    {
        for ( int i = 0; i < allShutters.size(); i++ )
        {
            allShutters.get( i ).flushShutter();
        }
    }

    public void openShutter ()
    {
        for ( int i = 0; i < allShutters.size(); i++ )
        {
            allShutters.get( i ).openShutter();
        }
    }

    public void closeShutter ()
    {
        for ( int i = 0; i < allShutters.size(); i++ )
        {
            allShutters.get( i ).closeShutter();
        }
    }

    @Override protected void onDraw ( Canvas canvas )
    {
        super.onDraw( canvas );

        path.reset();
        int w = getWidth();
        int h = getHeight();

        path.addCircle( w / 2, h / 2, h / 2, Path.Direction.CCW );
        canvas.clipPath( path );
    }

    @Override protected void onSizeChanged ( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        initChildren();
        invalidate();
        requestLayout();
    }

    private void initChildren ()
    {
        if ( !hasInitChildren )
        {
            hasInitChildren = true;
            int count = 8;
            Layer firstLayer = null;
            float cx = getWidth() / 2;
            float cy = getHeight() / 2;
            // The radius is 1.7 times the smaller half-side, so the ring reaches past the view,
            // and setClipChildren(false) lets layers draw outside their own bounds. Example: a 200
            // by 200 view gives radius 170 and layers 142 wide and 178 tall.
            float raduis = cx < cy ? cx : cy;
            raduis = raduis * 1.7f;
            setClipChildren( false );

            int nodeWidth = (int)( Radio * raduis );
            int nodeHeight = (int)( raduis * 1.05 );

            // Counting down adds layer 7 first and layer 0 last, so layer 0 is drawn above the
            // other ring layers.
            for ( int i = count - 1; i >= 0; i-- )
            {
                Layer l = new Layer( getContext() );
                l.layerIndex = i;
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams( nodeWidth, nodeHeight );
                l.setLayoutParams( layout );
                Point p = getOriginPoint( i, raduis, cx, cy, (float)Math.PI / 4f );
                // Offsetting X by RadioA of the width and putting the pivot at that same distance
                // lands the pivot exactly on the origin point, with pivot Y on the layer's top
                // edge, so each layer turns about its point on the circle.
                l.setX( p.x - RadioA * nodeWidth );
                l.setY( p.y );
                l.setPivotX( RadioA * nodeWidth );
                l.setPivotY( 0f );
                addView( l );
                allShutters.add( l );
                l.resetTransform();
                if ( i == 7 )
                {
                    firstLayer = l;
                }
            }

            // The extra layer copies layer 7's index, position and pivot and is added last, so it
            // sits above every ring layer; firstLayer is set here because the loop always reaches
            // index 7.
            Layer topLayer = new Layer( getContext() );
            topLayer.isTopLayer = true;
            topLayer.layerIndex = firstLayer.layerIndex;
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams( nodeWidth, nodeHeight );
            topLayer.setLayoutParams( layout );
            topLayer.setX( firstLayer.getX() );
            topLayer.setY( firstLayer.getY() );
            topLayer.setPivotX( firstLayer.getPivotX() );
            topLayer.setPivotY( firstLayer.getPivotY() );
            addView( topLayer );
            allShutters.add( topLayer );
            topLayer.resetTransform();

            Log.d( "magicaca", "Create Shutter : " + getWidth() + "  " + getHeight() );
        }
    }

    public void doLayout ()
    {
        invalidate();
    }

    /**
     * Returns the point at angle index times angle on the circle of radius raduis around (cx, cy),
     * starting at the top and moving left as the index grows, truncated to int. Example with
     * centre (100, 100) and radius 170: index 0 gives (100, -70).
     */
    private Point getOriginPoint ( int index, float raduis, float cx, float cy, float angle )
    {
        Point p = new Point();
        p.x = (int)cx;
        p.y = (int)( cy - raduis );
        p.x -= Math.sin( index * angle ) * raduis;
        p.y += raduis - Math.cos( index * angle ) * raduis;
        return p;
    }

}
