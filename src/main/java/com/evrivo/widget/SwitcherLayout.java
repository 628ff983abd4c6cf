package com.evrivo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.torvibex.dictionary.LaunchApplication;

/**
 * LinearLayout that turns touch gestures into horizontal swipes for an OnSwipeListener and a
 * vertical offset clamped to 0..maxScroll. This class only passes events to the detector, so
 * onTouchDown, onScroll and onFling must be called from outside.
 */
public class SwitcherLayout extends LinearLayout
{
    /**
     * 100dp in pixels, computed once when the class loads, from the application's display metrics;
     * e.g. 300 px at density 3.0. LaunchApplication must already have an instance at that point.
     */
    static final public int swipeThresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, LaunchApplication.getInstance().getResources().getDisplayMetrics());

    public interface OnSwipeListener
    {
        void onSwipe( boolean right, float offset );
    }

    private boolean dragged;
    private boolean swiped;

    int horizontalOffset;

    // 0x01: touch started, 0x40: horizontal drag, 0x20: vertical scroll
    private int touchState = 0;
    private int scrollOffset = 0;
    private int maxScroll = 420;
    private Bitmap cachedBitmap = null;

    public SwitcherLayout( Context context )
    {
        super( context );
    }

    public SwitcherLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

     /**
     * Called when there's a down event.
     *
     * @param e The down motion event.
     */
    public void onTouchDown( MotionEvent e )
    {
        // Resets the gesture state; the next onScroll then decides between a horizontal drag and a
        // vertical scroll.
        touchState = 0x01;
        horizontalOffset = 0;
        swiped = false;
        dragged = false;
    }

    /**
     * Called when a fling event occurs.
     *
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per
     *     second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per
     *     second along the y axis.
     */
    public void onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        // The total displacement since the down event decides a swipe, not the fling velocity.
        // E.g. with a 300 px threshold, 350 px across and 80 px down is a swipe, but 350 across
        // and 400 down is not.
        int horOffset = (int)e2.getX() - (int)e1.getX();
        int horFling = Math.abs( horOffset );
        int vertFling = Math.abs( (int)e2.getY() - (int)e1.getY() );

        if (horFling >= swipeThresholdPx && horFling > vertFling)
        {
            if( fillingListener != null )
            {
                // right is true when the finger moved left or not at all. The offset passed is the
                // one from the last onScroll, which is measured as e1 minus e2.
                fillingListener.onSwipe( horOffset <= 0, horizontalOffset );
            }
            horizontalOffset = 0;
        }
    }

    /*
     * Called when a scroll event occurs.
     *
     * @param e1 The first down motion event that started the scrolling.
     * @param e2 The move motion event that triggered the current onScroll.
     * @param distanceX The distance along the X axis that has been caught
     *     since the last call to onScroll.
     * @param distanceY The distance along the Y axis that has been caught
     *     since the last call to onScroll.  This is NOT the distance between
     *     <code>e1</code> and <code>e2</code>.
     */
    public void onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        final int dx = (int)e1.getX() - (int)e2.getX();
        final int dy = (int)e1.getY() - (int)e2.getY();
        int offset;

        // The first scroll after a down event locks the direction until the next onTouchDown. It
        // is horizontal only if |dx| is at least twice |dy|; e.g. dx=40 with dy=20 drags, dy=21
        // scrolls.
        if ( touchState == 0x01 )
        {
            final int adx = Math.abs(dx);
            final int ady = Math.abs(dy);

            // The vertical scroll is measured from the offset when the gesture started, so it is
            // captured here.
            dragStartOffset = scrollOffset;
            lastDragX = 0;
            dragDirection = 0;

            if( adx >= ady * 2 )
            {
            	touchState = 0x40;
                horizontalOffset = dx;
            }
            else
            {
            	touchState = 0x20;
            }
        }
        else if ( ( touchState & 0x40 ) != 0 )
        {
            horizontalOffset = dx;

            if (dx != 0) {
                final int dir = dx > 0 ? 1 : -1;
                if (dir != dragDirection) {
                    dragDirection = dir;
                }
            }

            boolean dragNearThreshold = false;
            final int x = dx;
            if (x >= swipeThresholdPx) {
                dragNearThreshold = lastDragX < swipeThresholdPx;
            } else if (x <= -swipeThresholdPx) {
                dragNearThreshold = lastDragX > -swipeThresholdPx;
            } else {
                dragNearThreshold = lastDragX < swipeThresholdPx && lastDragX <= -swipeThresholdPx;
            }

            lastDragX = dx;
            dragged = true;
        }

        // Checked apart from the branch above so that the first vertical onScroll already applies
        // its dy. E.g. a start offset of 100 and dy 50 gives 150; dy -200 is clamped to 0.
        if ( ( touchState & 0x20 ) != 0 )
        {
        	offset = dragStartOffset + dy;
            scrollOffset = offset;

            if( scrollOffset < 0 )
            {
            	scrollOffset = 0;
            }
            else if( scrollOffset > maxScroll )
            {
            	scrollOffset = maxScroll;
            }
        }
    }

    private boolean handleEvent( int motionAction, MotionEvent event )
    {
        boolean result = true;

        switch ( motionAction )
        {
        case MotionEvent.ACTION_DOWN:
            if( gestureDetector != null )
                gestureDetector.onTouchEvent(event);
            result = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_MOVE:
            if( gestureDetector != null )
                gestureDetector.onTouchEvent(event);
            result = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_UP:
            if( gestureDetector != null )
                gestureDetector.onTouchEvent(event);
            // After a drag the ACTION_UP does not reach the LinearLayout handling and result stays
            // true.
            if( !swiped && !dragged )
            	result = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_CANCEL:
            if( gestureDetector != null )
                gestureDetector.onTouchEvent(event);
            dragged = false;
            result = super.onTouchEvent(event);

        default:
            result = (gestureDetector != null && gestureDetector.onTouchEvent(event)) ? super.onTouchEvent(event) : super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Runs before the children get the event; returning true takes the rest of the gesture
        // from them.
        return handleEvent( event.getAction(), event );
    }

    public void setFillingListener( OnSwipeListener listener )
    {
        fillingListener = listener;
    }

    public void setGestureDetector( GestureDetector gestureDetector )
    {
        this.gestureDetector = gestureDetector;
    }

    private GestureDetector gestureDetector;
    private OnSwipeListener fillingListener;

    private int dragStartOffset;
    private int lastDragX;
    private int dragDirection;
}
