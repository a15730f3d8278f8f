/*
 * Hosts ContainerView children and turns touch input into pan, zoom, swipe and tap handling on top
 * of a content scale fitted to the parent. Every touch event goes through a GestureDetector and a
 * ScaleGestureDetector. The scroll, fling, pinch and confirmed-tap callbacks first offer the
 * gesture to the child under the point, and act on this view only if no child accepts it. Panning
 * runs through a Scroller: setPan and onFling start it, and computeScroll copies its position into
 * offsetX/offsetY and scrollTo. setScaleFactor sets the view scale and recomputes the pan bounds
 * from the content size that setContentSize derives once the parent has been laid out.
 * ZoomAnimator drives scale and pan together for animated zooms and nudges, and each ACTION_UP
 * resets the gesture state through performClick.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.cyrelor.base.animation.tween.ValueTween;
import com.cyrelor.base.animation.tween.easing.Easing;
import com.cyrelor.base.elements.BaseView;
import com.cyrelor.base.elements.ContainerView;

import java.util.LinkedList;

/**
 * Every child loop casts to ContainerView except the one in setContentSize, so any other child
 * type throws ClassCastException in those loops.
 */
public final class RootView extends BaseView
        implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener
{
    private static final String TAG = RootView.class.getSimpleName();

    /**
     * Starts as IDLE; onScroll sets PAN_ACTIVE or SWIPE_ACTIVE only from IDLE, onScale sets
     * ZOOM_ACTIVE at any time, and resetState returns it to IDLE on each ACTION_UP.
     */
    public enum TouchState {IDLE, PAN_ACTIVE, ZOOM_ACTIVE, SWIPE_ACTIVE }

    /**
     * Null object used when no controller is set: isFitted always returns false, so with it
     * onDoubleTap always takes the zoom branch.
     */
    private final static FitController NO_CONTROLLER = new FitController() {
        @Override public boolean isFitted()                 { return false; }
        @Override public void setFitted(boolean isFitted)   { }
    };
    /**
     * Null object that setInteractionListener falls back to on null, so the callbacks never need a
     * null check; onTap returning false leaves the tap unhandled.
     */
    private final static InteractionListener NO_LISTENER = new InteractionListener() {
        @Override public boolean onTap(View view, MotionEvent event)    { return false; }
        @Override public void onGesture(View view, MotionEvent event, TouchState state) {}
        @Override public void onSwipeLeft()                             { }
        @Override public void onSwipeRight()                            { }
    };

    /**
     * Keeps the fitted flag outside this view; setScaleFactor writes it (true at scale 1, false
     * above), and onDoubleTap toggles it and reads it back.
     */
    public interface FitController
    {
        boolean isFitted();
        void setFitted(boolean isFitted);
    }

    /**
     * onTap receives taps no child handled, onGesture receives every raw event with the current
     * state, and the swipe calls come from onFling only in SWIPE_ACTIVE.
     */
    public interface InteractionListener
    {
        boolean onTap(View view, MotionEvent event);
        void onGesture(View view, MotionEvent event, TouchState state);
        void onSwipeLeft();
        void onSwipeRight();
    }

    /**
     * Optional and may stay null; onDrawOverlay runs after each onDraw, and the listener is handed
     * to a child's handleTouch on confirmed taps.
     */
    public interface EventsListener
    {
        void onDrawOverlay();
        void onEvent(String eventName);
    }

    /**
     * Scratch holder filled by setTargetOffset with a point's distance from the view's center.
     */
    private class Offset
    {
        public int offsetX;
        public int offsetY;
    }


    
    /** Gesture handling */
    private FitController controller = NO_CONTROLLER;
    private InteractionListener interactionListener = NO_LISTENER;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Scroller scroller;

    /** State properties */
    private float baseScale;
    /**
     * Zoom applied on top of baseScale; setScaleFactor keeps it between 1 and 2.
     */
    private float scaleFactor   = 1f;
    /**
     * Scroll offset in the view's unscaled units. Only computeScroll writes it, so between a
     * setPan call and the next frame it still holds the old position.
     */
    private int offsetX         = 0;
    private int offsetY         = 0;
    /**
     * Pan bounds for the offsets, recomputed on every setScaleFactor call. There min ends at or
     * below 0 and max equals -min. Until the first call all four are 0, which pins the pan.
     */
    private int minPanX         = 0;
    private int maxPanX         = 0;
    private int minPanY         = 0;
    private int maxPanY         = 0;
    /**
     * One instance reused by every setTargetOffset call, so its values are valid only until the
     * next call.
     */
    private Offset targetOffset;
    /**
     * Parent size read by setContentSize's layout listener; setScaleFactor compares it with the
     * scaled content to decide how far one axis may pan.
     */
    private int viewWidth       = 0;
    private int viewHeight      = 0;
    /**
     * Content size after multiplying by baseScale, in pixels; setScaleFactor truncates it to int
     * before use.
     */
    private float contentWidth  = 0;
    private float contentHeight = 0;
    /**
     * Both flags only feed fitContent's choice between a fit scale of 1 and 4.
     */
    private boolean fitToWidth  = false;
    private boolean landscapeContent = false;
    private TouchState gestureState = TouchState.IDLE;
    /**
     * Set by onDoubleTap so that the onDown the detector delivers after it does not stop the
     * scroll the double tap has just started.
     */
    private boolean skipNextTap = false;
    private EventsListener eventsListener;
    public boolean scalable     = false;
    /**
     * Extra view scale used when the fitting base scale exceeds 2 and keepScale is false.
     * setScaleFactor multiplies it into scaleX/scaleY so the content still fills the parent.
     */
    private float scaleAdjust   = 1f;


    /**
     * Constructor
     * @param context   context
     * @param attrs     attributes
     */
    public RootView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // This view is the listener for both detectors, and onTouchEvent feeds them every event.
        gestureDetector = new GestureDetectorCompat(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        scroller = new Scroller(context);
        targetOffset = new Offset();
    }

    /**
     * reset the state of all the containers
     */
    private void resetState()
    {
        // Each child refreshes its tree, then the state returns to IDLE so the next onScroll
        // chooses between pan and swipe anew.
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ((ContainerView)getChildAt(i)).refreshTree();
        }
        gestureState = TouchState.IDLE;
    }

    /**
     * Scroller polling
     */
    @Override
    public void computeScroll()
    {
        super.computeScroll();

        // computeScrollOffset is true while the scroller is moving and once more when it ends. Its
        // current position becomes the stored offset and the view's scroll.
        if (scroller.computeScrollOffset())
        {
            offsetX = scroller.getCurrX();
            offsetY = scroller.getCurrY();
            scrollTo(offsetX, offsetY);
        }
    }

    /**
     * Returned as a float although it is kept as an int; it is the lower horizontal bound from the
     * last setScaleFactor call.
     */
    public float getMinX()
    {
        return minPanX;
    }

    public float getScaleFactor() { return scaleFactor; }

    public Bitmap createSnapshot()
    {
        int w = getWidth();
        int h = getHeight();
        Bitmap bitmap = null;
        // Draws the whole view into a new ARGB_8888 bitmap at its layout size, and returns null
        // for a zero size. Any Throwable, out of memory included, is logged and swallowed, and
        // whatever bitmap exists by then is returned: null if creation itself failed.
        if (w != 0 && h != 0)
        {
            try
            {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                draw(canvas);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "failed to create snapshot, ignoring", e);
            }
            return bitmap;
        }
        else
        {
            Log.w(TAG, "snapshot: no size, width=" + w + ", height=" + h);
        }
        return null;
    }

    /**
     * called to deliver double tap event
     * @param e     detected events
     * @return      always true
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        // Acts only when scalable. The flag is toggled first, so the branch reads the new value.
        // Fitted animates back to the fit scale; setPan(0, 0) moves nothing unless the offset lies
        // outside the bounds, in which case it is pulled back in. Otherwise the tap point becomes
        // the zoom focus and the current pan is kept.
        if (scalable)
        {
            skipNextTap = true;
            controller.setFitted(!controller.isFitted());
            if (controller.isFitted())
            {
                fitContent(true);
                setPan(0, 0);
            }
            else
            {
                zoomToPoint((int)e.getX(), (int)e.getY(), true);
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // A new touch stops a running fling so the finger catches the content, except for the one
        // onDown flagged by a double tap.
        if (skipNextTap)
        {
            skipNextTap = false;
        }
        else
        {
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The overlay callback runs after the view's own drawing, once per draw pass.
        super.onDraw(canvas);
        if (eventsListener != null)
        {
            eventsListener.onDrawOverlay();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // The hit test uses where the gesture began (e1). The child's handleFling gets view-level
        // x and y, not the coords the hit test filled, and the first child that accepts it ends
        // the fling.
        float x = e1.getX();
        float y = e1.getY();
        float[] coords = new float[2];
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ContainerView item = (ContainerView)getChildAt(i);
            if (hitTestChild(x, y, item, coords) &&
                item.handleFling(x, y, velocityX, velocityY))
            {
                return true;
            }
        }
        // Swipes are recognized only when onScroll chose SWIPE_ACTIVE, which happens when there is
        // no horizontal pan room. Example: e1.x 100, e2.x 300 and velocityX 800 give 200 > 120 and
        // 800 > 200, so a rightward finger move calls onSwipeLeft. A leftward move calls
        // onSwipeRight. Vertical motion is ignored and no fling follows.
        if (gestureState == TouchState.SWIPE_ACTIVE)
        {
            final float SWIPE_DISTANCE = 120;
            final float SWIPE_VELOCITY = 200;
            if ((e2.getX() - e1.getX() > SWIPE_DISTANCE) && (Math.abs(velocityX) > SWIPE_VELOCITY))
            {
                interactionListener.onSwipeLeft();
            }
            if ((e1.getX() - e2.getX() > SWIPE_DISTANCE) && (Math.abs(velocityX) > SWIPE_VELOCITY))
            {
                interactionListener.onSwipeRight();
            }
            return false;
        }

        if (true)
        {
            // Velocities are negated because the scroll offset moves opposite to the finger. The
            // fling is bounded by the pan limits and is played out by computeScroll.
            scroller.forceFinished(true);
            scroller.fling(offsetX, offsetY, (int) -velocityX, (int) -velocityY, minPanX, maxPanX, minPanY, maxPanY);
            ViewCompat.postInvalidateOnAnimation(this);
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
    }

    /**
     * layout contents of the RootView, applies the layouts of all the
     * containers
     * @param changed   layout changed
     * @param left      left
     * @param top       top
     * @param right     right
     * @param bottom    bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Children position themselves through applyLayout; the frame passed in is not used.
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ((ContainerView)getChildAt(i)).applyLayout();
        }
    }

    /**
     * measure the contents of the RootView, this propagates the view dimension
     * to all child views
     * @param widthMeasureSpec  width
     * @param heightMeasureSpec height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the sizes of the specs are used and re-issued as EXACTLY, so the view takes the
        // full size offered whatever the mode. Each child gets that size through setPosition
        // before measureChildren.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ContainerView child = (ContainerView)getChildAt(i);
            child.setPosition(w, h);
        }
        widthMeasureSpec  = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Handle scaling events, called when the app is in pinch gesture.
     * @param detector  scale gesture detector
     * @return          always true
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Children see the pinch first, at the focus point in view coordinates. Otherwise the
        // detector's factor is relative to the previous scale event, so it multiplies into the
        // current scale: 1.5 times 1.1 asks for 1.65, and setScaleFactor clamps the result.
        float x = detector.getFocusX();
        float y = detector.getFocusY();
        float[] coords = new float[2];
        float scale = detector.getScaleFactor();
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ContainerView item = (ContainerView)getChildAt(i);
            if (hitTestChild(x, y, item, coords) &&
                item.handleScale(x, y, scale))
            {
                return true;
            }
        }
        gestureState = TouchState.ZOOM_ACTIVE;
        setScaleFactor(scaleFactor * scale);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true lets the detector keep delivering onScale calls for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    /**
     * Handle scroll events
     * @param e1            event start position
     * @param e2            event end position
     * @param distanceX     distance to travel X
     * @param distanceY     distance to travel Y
     * @return              always true
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The child under the gesture's start point gets the scroll first, with the coordinates
        // the hit test filled.
        float x = e1.getX();
        float y = e1.getY();
        float[] coords = new float[2];
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ContainerView item = (ContainerView)getChildAt(i);
            if (hitTestChild(x, y, item, coords) &&
                item.handleScroll(coords[0], coords[1], distanceX, distanceY))
            {
                return true;
            }
        }
        // Chosen once per gesture. With no horizontal room (minPanX == maxPanX) it becomes a swipe
        // for onFling to judge, otherwise a pan. A pinch already under way keeps ZOOM_ACTIVE.
        if (gestureState == TouchState.IDLE)
        {
            if (minPanX == maxPanX)
            {
                gestureState = TouchState.SWIPE_ACTIVE;
            }
            else
            {
                gestureState = TouchState.PAN_ACTIVE;
            }
        }
        // A running fling is stopped before the pan. distanceX/Y are the old position minus the
        // new, so they add straight to the scroll offset. Adding 0.5 and truncating rounds
        // positives to nearest but moves negatives toward zero: 3.6 gives 4, and -3.6 gives -3.
        scroller.forceFinished(true);
        setPan((int)(distanceX + 0.5f), (int)(distanceY + 0.5f));
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) { }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // The event object is changed in place to ACTION_UP before children or onTap see it, so
        // they receive a finished tap.
        e.setAction(MotionEvent.ACTION_UP);

        float x = e.getX();
        float y = e.getY();
        float[] coords = new float[2];
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            ContainerView item = (ContainerView)getChildAt(i);
            if (hitTestChild(x, y, item, coords) &&
                item.handleTouch(coords[0], coords[1], eventsListener))
            {
                return true;
            }
        }
        // If no child accepts the tap, the interaction listener decides the return value.
        return interactionListener.onTap(this, e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return true;
    }

    /**
     * function to implement the gesture logic, handling the gestures
     * @param ev    motion event
     * @return      always true
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // pass the events to the gesture detectors first
        gestureDetector.onTouchEvent(ev);
        // Both detectors see every event. The listener then gets the event with the state from
        // before any reset, so on ACTION_UP it still learns which gesture ended.
        scaleDetector.onTouchEvent(ev);
        interactionListener.onGesture(this, ev, gestureState);
        int actionCode = MotionEventCompat.getActionMasked(ev);
        // ACTION_UP ends the gesture through performClick. Always returning true keeps the rest of
        // the event stream coming to this view.
        if (actionCode == MotionEvent.ACTION_UP)
        {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick()
    {
        // resetState runs on every ACTION_UP through this method, and also whenever performClick
        // is called from outside.
        super.performClick();
        resetState();
        return true;
    }

    /**
     * sets the controller that keeps the fitted state
     * @param controller    controller interface
     */
    public void setControllerSettings(FitController controller)
    {
        // Null falls back to NO_CONTROLLER, so the controller is never null.
        this.controller = (controller != null) ? controller : NO_CONTROLLER;
    }

    /**
     * sets the events listener
     * @param eventsListener    listener
     */
    public void setEventsListener(EventsListener eventsListener)
    {
        this.eventsListener = eventsListener;
    }

    /**
     * sets the listener for interactions
     * @param listener      interaction listener
     */
    public void setInteractionListener(InteractionListener listener)
    {
        interactionListener = (listener != null) ? listener : NO_LISTENER;
    }

    /**
     * Sets the pan relative value
     * @param panX      pan X relative
     * @param panY      pan Y relative
     */
    public void setPan(int panX, int panY)
    {
        // panX/panY are relative moves, each trimmed so that offset + pan stays inside [min, max].
        // Example: offsetX 200, maxPanX 249 and panX 100 give 300 > 249, so panX becomes 49. Below
        // the lower bound it becomes minPanX - offsetX.
        if ((offsetX + panX) >= minPanX)
        {
            if ((offsetX + panX) <= maxPanX)
            {
                // good
            }
            else
            {
                panX = maxPanX - offsetX;
            }
        }
        else
        {
            panX = minPanX - offsetX;
        }

        if ((offsetY + panY) >= minPanY)
        {
            if ((offsetY + panY) <= maxPanY)
            {
                // good
            }
            else
            {
                panY = maxPanY - offsetY;
            }
        }
        else
        {
            panY = minPanY - offsetY;
        }

        // A zero-duration startScroll makes the next computeScrollOffset jump straight to the end,
        // so the offset changes on the next frame, not here. Calls made before that frame all
        // start from the same old offset.
        scroller.startScroll(offsetX, offsetY, panX, panY, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * sets the scalable flag
     * @param scalable  whether double tap and zoom toggling may scale the view
     */
    public void setScalable(boolean scalable)
    {
        this.scalable = scalable;
    }

    /**
     * Sets the absolute value for scale
     * @param scaleFactor   new scale factor
     */
    public void setScaleFactor(float scaleFactor)
    {
        // At scale 1, a request below 1 returns at once and leaves the bounds and the fitted flag
        // untouched.
        if ((this.scaleFactor == 1 && scaleFactor < 1) ||
            (this.scaleFactor == 4 && scaleFactor > 4))
        {
            return;
        }
        // A request of 1 or less snaps to 1 and marks the view fitted. Above 1, the two min calls
        // leave at most 2, so requests of 2.5 or 4 both end at 2.
        if (scaleFactor <= 1)
        {
            this.scaleFactor = 1;
            controller.setFitted(true);
        }
        else
        {
            controller.setFitted(false);
            this.scaleFactor = Math.min(4.f, scaleFactor);
            this.scaleFactor = Math.min(this.scaleFactor, 2.f);
        }
        // scaleAdjust adds back the part of the base scale beyond 2 that setContentSize moved to
        // the view scale.
        setScaleX(this.scaleFactor * scaleAdjust);
        setScaleY(this.scaleFactor * scaleAdjust);

        // Bounds are in unscaled offset units: half the extra scaled size divided by the scale.
        // With contentWidth 1000 and scale 2, (1000 - 2000) / 4 = -250; adding 0.5 and truncating
        // gives minPanX -249 and maxPanX 249. At scale 1 both are 0.
        float halfExtraWidth  = ((int)contentWidth - (int)contentWidth * this.scaleFactor) / (this.scaleFactor * 2.f);
        minPanX = (int)(halfExtraWidth + 0.5f);
        maxPanX = -minPanX;

        float halfExtraHeight = ((int)contentHeight - (int)contentHeight * this.scaleFactor) / (this.scaleFactor * 2.f);
        minPanY = (int)(halfExtraHeight + 0.5f);
        maxPanY = -minPanY;

        // Device orientation picks an axis to redo against the parent size: Y in portrait, X
        // otherwise. Content that fits pins that axis at 0; larger content may pan by half the
        // overflow. Example: viewHeight 1920, contentHeight 1500, scale 2: 3000 exceeds 1920, and
        // (1920 - 3000) / 4 = -270 gives minPanY -269 and maxPanY 269.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (viewHeight > (int)contentHeight * this.scaleFactor)
            {
                minPanY = maxPanY = 0;
            }
            else
            {
                halfExtraHeight = (viewHeight - (int)contentHeight * this.scaleFactor) / (this.scaleFactor * 2.f);
                minPanY = (int)(halfExtraHeight + 0.5f);
                if (minPanY > 0) minPanY *= -1;
                maxPanY = -minPanY;
            }
        }
        else
        {
            if (viewWidth > (int)contentWidth * this.scaleFactor)
            {
                minPanX = maxPanX = 0;
            }
            else
            {
                halfExtraWidth = (viewWidth - (int)contentWidth * this.scaleFactor) / (this.scaleFactor * 2.f);
                minPanX = (int)(halfExtraWidth + 0.5f);
                if (minPanX > 0) minPanX *= -1;
                maxPanX = -minPanX;
            }
        }

        // Redraws at the new scale; the new bounds take effect from the next setPan or fling.
        invalidate();
    }

    /**
     * Reads the scroller's position, which may still be moving. True when Y is at or beyond
     * maxPanY and X is at minPanX for the first pane, or at maxPanX otherwise.
     */
    public boolean canPanDown(boolean firstPane)
    {
        boolean topHit = (scroller.getCurrY() >= maxPanY);
        boolean rightHit = (scroller.getCurrX() >= maxPanX);
        boolean leftHit = (scroller.getCurrX() <= minPanX);
        return (firstPane) ? (topHit && leftHit) : (topHit && rightHit);
    }

    /**
     * Mirror of canPanDown: Y at or below minPanY, and X at maxPanX for the first pane, or at
     * minPanX otherwise.
     */
    public boolean canPanUp(boolean firstPane)
    {
        boolean bottomHit = (scroller.getCurrY() <= minPanY);
        boolean rightHit = (scroller.getCurrX() >= maxPanX);
        boolean leftHit = (scroller.getCurrX() <= minPanX);
        return (firstPane) ? (bottomHit && rightHit) : (bottomHit && leftHit);
    }

    /**
     * With rightToLeft and X at minPanX, swipeTowardEdge pans by (100, 20); short of that bound,
     * nudgeLeft steps -30 toward it. With rightToLeft false the test uses maxPanX, the edge step
     * is (-100, 20) and nudgeRight steps +30.
     */
    public void swipeNext(boolean rightToLeft)
    {
        if (canSwipeLeft(rightToLeft))
        {
            swipeTowardEdge(rightToLeft);
        }
        else if (rightToLeft)
        {
            nudgeLeft();
        }
        else
        {
            nudgeRight();
        }
    }

    /**
     * With rightToLeft and X at maxPanX, swipeUpward pans by (-100, -20); short of that bound,
     * nudgeRight steps +30 toward it. With rightToLeft false the test uses minPanX, the edge step
     * is (100, -20) and nudgeLeft steps -30.
     */
    public void swipePrevious(boolean rightToLeft)
    {
        if (canSwipeRight(rightToLeft))
        {
            swipeUpward(rightToLeft);
        }
        else if (rightToLeft)
        {
            nudgeRight();
        }
        else
        {
            nudgeLeft();
        }
    }

    public boolean hasActiveChild()
    {
        boolean hasActive = false;
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            // |= evaluates every child, so restartHighlights runs on all of them, not only up to
            // the first active one.
            hasActive |= ((ContainerView)getChildAt(i)).restartHighlights();
        }
        // True if at least one child's restartHighlights returned true.
        return hasActive;
    }

    /**
     * Tests the scroller's current X against one bound; rightToLeft picks minPanX, otherwise
     * maxPanX.
     */
    public boolean canSwipeLeft(boolean rightToLeft)
    {
        return (rightToLeft) ? (scroller.getCurrX() <= minPanX) : (scroller.getCurrX() >= maxPanX);
    }

    /**
     * The opposite edge of canSwipeLeft: maxPanX for rightToLeft, minPanX otherwise.
     */
    public boolean canSwipeRight(boolean rightToLeft)
    {
        return (rightToLeft) ? (scroller.getCurrX() >= maxPanX) : (scroller.getCurrX() <= minPanX);
    }

    private void setTargetOffset(int x, int y)
    {
        int width = getWidth();
        int height = getHeight();

        // The point is clamped into the view and turned into its distance from the center, which
        // callers pass to setPan as a relative move. Example: width 1080 and x 810 give 810 - 540
        // = 270; x 1500 clamps to 1080 and gives 540.
        x = Math.max(0, Math.min(x, width));
        y = Math.max(0, Math.min(y, height));

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        targetOffset.offsetX = x - halfWidth;
        targetOffset.offsetY = y - halfHeight;
    }

    /**
     * Sets the content dimension; once the parent has a size, the base scale, the
     * margins and the fitted scale are computed from it.
     * @param contentWidth  content image size width
     * @param contentHeight content image size height
     * @param fitWidth      fit the content to the width
     * @param keepScale     keep the base scale even if it exceeds 2
     * @return              always true
     */
    public boolean setContentSize(final int contentWidth, final int contentHeight,
                                  final boolean fitWidth, final boolean keepScale)
    {
        // The parent must be a View and this view's layout params must be
        // FrameLayout.LayoutParams, or the casts throw. Each call adds another listener, and each
        // one stays registered until it sees a non-empty parent.
        fitToWidth = fitWidth;
        landscapeContent = (contentWidth > contentHeight);
        final View parent = (View) getParent();
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                viewWidth  = parent.getWidth();
                viewHeight = parent.getHeight();
                // With a zero-size parent the listener returns without removing itself, so it
                // tries again on the next layout pass.
                if (viewWidth == 0 || viewHeight == 0)
                {
                    Log.w(TAG, "initView: parent empty width=" + viewWidth + ", height=" + viewHeight);
                    return;
                }

                // baseScale fits the whole content inside the parent. Example: parent 1080x1920
                // and content 270x480 give both ratios as 4, so baseScale is 4. Without keepScale
                // it becomes 2 and scaleAdjust 2, with the view scale making up the rest.
                float widthRatio = (float)viewWidth / (float)contentWidth;
                float heightRatio = (float)viewHeight / (float)contentHeight;
                baseScale = Math.min(widthRatio, heightRatio);

                // limit the base scale to 2
                float tempBaseScale = Math.min(baseScale, 2f);
                // With keepScale, baseScale may stay above 2, and scaleAdjust keeps whatever value
                // it had before.
                if (!keepScale)
                {
                    if (tempBaseScale != baseScale)
                    {
                        scaleAdjust = baseScale / tempBaseScale;
                        setScaleX(scaleAdjust);
                        setScaleY(scaleAdjust);
                    }
                    else
                    {
                        scaleAdjust = 1f;
                    }
                    baseScale = tempBaseScale;
                }

                // Children receive the possibly capped base scale; children that are not
                // ContainerView are skipped here.
                int n = getChildCount();
                for (int i = 0; i < n; ++i)
                {
                    View view = getChildAt(i);
                    if (view instanceof ContainerView)
                    {
                        ((ContainerView) view).setScale(baseScale);
                    }
                }

                // These scaled sizes feed the margins below and every later setScaleFactor bound.
                // In the example above, 270x480 at baseScale 2 gives 540x960 and margins of 270
                // and 480.
                RootView.this.contentWidth = baseScale * contentWidth;
                RootView.this.contentHeight = baseScale * contentHeight;

                // The right and bottom margins take whatever rounding leaves over, so the margins
                // plus the content add up to the parent size. Example: 1080 wide with 1000 of
                // content gives 40 and 40.
                float halfWidthLeftover  = (viewWidth - RootView.this.contentWidth) / 2.0f;
                float halfHeightLeftover = (viewHeight - RootView.this.contentHeight) / 2.0f;
                int leftMargin = (int)(halfWidthLeftover + 0.5f);
                int topMargin  = (int)(halfHeightLeftover + 0.5f);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)RootView.this.getLayoutParams();
                layoutParams.setMargins(leftMargin,
                        topMargin,
                        (int)(viewWidth - RootView.this.contentWidth - leftMargin + 0.5),
                        (int)(viewHeight - RootView.this.contentHeight - topMargin + 0.5));

                // Applying the new margins shrinks this view to the content area, centered in the
                // parent.
                RootView.this.setLayoutParams(layoutParams);

                // fitContent sets the fit scale, which also computes the pan bounds from the new
                // content size.
                fitContent(false);

                // Removed only after a successful pass, so later layouts do not repeat this work.
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return true;
    }

    /**
     * Replaces the child views with the given containers
     * @param containers list of containers
     */
    public void setContainers(LinkedList<ContainerView> containers)
    {
        // Each container gets the current baseScale; containers added before setContentSize's
        // listener runs are rescaled when it does.
        removeAllViews();
        for (ContainerView containerView: containers)
        {
            containerView.setScale(baseScale);
            addView(containerView);
        }
        pairMasks();
    }

    /**
     * Animated pan at the current scale, with the step's sign chosen by rightToLeft; see onTick
     * for how the step is applied.
     */
    public void swipeTowardEdge(boolean rightToLeft)
    {
        if (rightToLeft)
        {
            panCenterBy(100, 20);
        }
        else
        {
            panCenterBy(-100, 20);
        }
    }

    public void swipeUpward(boolean rightToLeft)
    {
        if (rightToLeft)
        {
            panCenterBy(-100, -20);
        }
        else
        {
            panCenterBy(100, -20);
        }
    }

    public void toggleZoom(boolean zoomDefaultFit, boolean keepScale)
    {
        // Does nothing unless scalable. The fit branch is immediate; the zoom branch uses (0, 0)
        // as its focus, and keepScale chooses zoomToPoint's animated, pan-keeping path.
        if (scalable)
        {
            if (zoomDefaultFit)
            {
                fitContent(false);
            }
            else
            {
                zoomToPoint(0, 0, keepScale);
            }
        }
    }

    public void zoomToPoint(int pointX, int pointY, boolean keepPanCenter)
    {
        // Both branches request 2.5, which setScaleFactor caps at 2. The animated path treats the
        // focus as an absolute target offset. The immediate path pans by the point's distance from
        // the center: in a 1080x1920 view, point (810, 960) pans by (270, 0).
        if (keepPanCenter)
        {
            new ZoomAnimator(this, scaleFactor, 2.5f, pointX, pointY, true).start();
        }
        else
        {
            setScaleFactor(2.5f);
            setTargetOffset(pointX, pointY);
            setPan(targetOffset.offsetX, targetOffset.offsetY);
        }
    }

    /**
     * Resets the scale to the fitted value: 1 in portrait, when fitting to width or for
     * landscape content, 4 otherwise.
     * @param animate       scaling with animation
     */
    public void fitContent(boolean animate)
    {
        float fitScale;
        // Orientation is read from the current resource configuration each time this runs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                fitToWidth || landscapeContent)
        {
            fitScale = 1;
        }
        else
        {
            fitScale = 4;
        }
        if (animate)
        {
            // Zooming about the center without keepPan makes each tick's relative pan zero, apart
            // from pulling the offset back inside bounds that the scale change shrank.
            new ZoomAnimator(this, scaleFactor, fitScale, this.getWidth() / 2, this.getHeight() / 2, false).start();
        }
        else
        {
            setScaleFactor(fitScale);
            // setPan is relative, so -contentHeight asks for more than the Y range allows. From
            // any offset inside the bounds it is clamped to land on minPanY.
            setPan(0, -(int)contentHeight);
        }
    }

    /**
     * Move the center of focus up by 20 pixels
     */
    public void nudgeUp()
    {
        panCenterBy(0, -20);
    }

    /**
     * Move the center of focus left by 30 pixels
     */
    public void nudgeLeft()
    {
        panCenterBy(-30, 0);
    }

    /**
     * Move the center of focus down by 20 pixels
     */
    public void nudgeDown()
    {
        panCenterBy(0, 20);
    }

    /**
     * Move the center of focus right by 30 pixels
     */
    public void nudgeRight()
    {
        panCenterBy(30, 0);
    }

    /**
     * Pan the center of focus by x, y integers
     * @param x by horizontal value
     * @param y by vertical value
     */
    public void panCenterBy(int x, int y)
    {
        // The shifted center becomes ZoomAnimator's focus with equal start and end scale, so only
        // the pan moves.
        int pointX = getWidth() / 2 + x;
        int pointY = getHeight() / 2 + y;
        new ZoomAnimator(this, scaleFactor, scaleFactor, pointX, pointY, false).start();
    }

    /**
     * apply casts its target to RootView and sets the scale to start plus the eased progress times
     * ValueTween's delta.
     */
    private static final class ScaleLerp extends ValueTween
    {
        protected ScaleLerp(float start, float end)
        {
            super(start, end);
        }

        @Override
        public void apply(Object object, float value)
        {
            RootView view = (RootView)object;
            view.setScaleFactor(start + (value * delta));
        }
    }

    /**
     * A 300 ms CountDownTimer ticking about every 17 ms. Each tick sets the eased scale and pans
     * toward the focus. onFinish sets the exact target scale, because the last tick need not reach
     * progress 1.
     */
    private static final class ZoomAnimator extends CountDownTimer
    {
        private final RootView owner;
        private final ScaleLerp lerp;
        private final float targetScale;
        private final boolean keepPan;
        private final float focusRatioX;
        private final float focusRatioY;

        public ZoomAnimator(RootView owner, float scaleStart, float scaleEnd,
                            int pointX, int pointY, boolean keepPan)
        {
            super(300, 17);
            this.owner = owner;
            this.lerp = new ScaleLerp(scaleStart, scaleEnd);
            this.targetScale = scaleEnd;
            this.keepPan = keepPan;
            // compute and store the focus point as the center of zoom
            int width = owner.getWidth();
            // The focus is stored as a fraction of the view size and turned back into pixels on
            // each tick; a zero size falls back to the center. Example: x 270 in a width of 1080
            // gives 0.25.
            if (width == 0)
            {
                focusRatioX = .5f;
            }
            else
            {
                focusRatioX = pointX / (float)width;
            }
            int height = owner.getHeight();
            if (height == 0)
            {
                focusRatioY = .5f;
            }
            else
            {
                focusRatioY = pointY / (float)height;
            }
        }

        @Override
        public void onFinish()
        {
            owner.setScaleFactor(targetScale);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            final float duration = 300f;
            // Remaining time becomes elapsed time, then a progress value from 0 to 1 for the
            // easing.
            millisUntilFinished = (long) (duration - millisUntilFinished);
            float value = Easing.ease((float)millisUntilFinished / duration);
            lerp.apply(owner, value);
            int pointX = (int)(focusRatioX * (float)owner.getWidth());
            int pointY = (int)(focusRatioY * (float)owner.getHeight());
            owner.setTargetOffset(pointX, pointY);
            // setPan is relative. With keepPan the last offset stored by computeScroll is
            // subtracted, so the pan lands on the target offset as an absolute position. Without
            // keepPan the focus distance is added again on every tick, bounded by the pan limits.
            if (keepPan)
            {
                owner.targetOffset.offsetX -= owner.offsetX;
                owner.targetOffset.offsetY -= owner.offsetY;
            }
            owner.setPan(owner.targetOffset.offsetX, owner.targetOffset.offsetY);
        }
    }
}
