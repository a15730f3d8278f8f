/*
 * Builds one node of the page element tree from its spec: child views are created recursively and
 * masks are paired among them, then the node sizes, positions, draws and hit-tests itself from
 * that spec. Sizing runs top-down. setScale pushes a scale factor through the subtree and
 * setPosition derives each element's size from its parent's size, so setScale is expected first.
 * onMeasure and onLayout then apply the stored sizes and offsets. Touches, flings, scales and
 * scrolls descend through hitTestChild into the first child that handles them, and any change on
 * either member of a mask pair repaints the owner and its parent.
 */
package com.cyrelor.base.elements;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.Keep;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.ElementSpec;
import com.cyrelor.base.pages.PageElement;
import com.cyrelor.base.pages.PanoSpec;
import com.cyrelor.base.pages.ParallaxSpec;
import com.cyrelor.base.pages.SpecBase;
import com.cyrelor.base.views.RootView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint( "ViewConstructor" )
public class ContainerView extends BaseView {
    public final PageElement spec;

    /**
     * Holds the scale and the pixel rectangles derived from spec.geometry; scale and size stay 0
     * until setScale and setPosition run.
     */
    protected final LayoutBox bounds;

    /**
     * Exists only when the spec has a border wider than 0; its stroke width is set later by
     * setScale.
     */
    private final Paint strokePaint;
    private Paint fillPaint;
    private HighlightView fadeHighlightView;

    /**
     * Set once applyLayout has run; the parent's drawChild skips a mask pair until the target
     * reports true here.
     */
    private AtomicBoolean layoutInitialized = new AtomicBoolean( false );

    // Masked highlight handling.
    ContainerView maskOwner;
    /**
     * maskOwner is set on a masked target and maskedPartner on its owner, both by the parent's
     * pairMasks; either one makes the transform setters and invalidate route repaints through the
     * owner.
     */
    ContainerView maskedPartner;
    private ObjectAnimator highlightAnimator;
    private HighlightView highlightView;

    /**
     * Children must be added before pairMasks, which only looks at current children.
     * setAlpha runs here before any pairing, so an element with alpha 0 starts INVISIBLE.
     */
    public ContainerView( Context context, PageElement parentSpec, AssetSource assets, String rootDirPath, String pageId ) throws IOException {
        super( context );

        spec = parentSpec;

        // Must exist before the setScaleX, setScaleY and setRotation calls below, whose overrides
        // write bounds.layoutDirty.
        bounds = new LayoutBox();

        setWillNotDraw( false );

        String contentDescription = parentSpec.contentDescription;

        if( contentDescription != null ) {
            setContentDescription( contentDescription );
        }

        PageElement.Border line = parentSpec.border;

        if( line == null ) {
            strokePaint = null;
        }
        else if( line.width > 0.0f ) {
            strokePaint = new Paint( Paint.ANTI_ALIAS_FLAG );

            strokePaint.setColor( parentSpec.border.color );
            strokePaint.setStyle( Paint.Style.STROKE );
        }
        else {
            strokePaint = null;
        }

        setAlpha( parentSpec.alpha );

        setScaleX( parentSpec.scale.x );
        setScaleY( parentSpec.scale.y );

        setRotation( parentSpec.rotation.angle );

        // Each child spec becomes a subtree through createView; specs of an unknown type yield
        // null and are left out, so child indices need not match spec indices.
        for( PageElement childSpec : parentSpec.children ) {
            ContainerView view = createView( context, childSpec, assets, rootDirPath, pageId );

            if( view != null ) {
                addView( view );
            }
        }

        pairMasks();
    }

    /**
     * Picks the view class from the type string. Each cast assumes the spec's class matches that
     * type and throws ClassCastException otherwise; a null type throws NullPointerException from
     * the string switch.
     */
    public static ContainerView createView( Context context, SpecBase spec, AssetSource assets, String rootDirPath, String pageId ) throws IOException {
        ContainerView childView;

        switch( spec.type ) {
            case "parallax":
                childView = new ParallaxView( context, (ParallaxSpec) spec, assets, rootDirPath, pageId );
                break;

            case "pano":
                childView = new PanoView( context, (PanoSpec) spec, assets, rootDirPath, pageId );
                break;

            case "image":
                childView = new ImageView( context, (ElementSpec) spec, assets, rootDirPath, pageId );
                break;

            case "container":
                childView = new ContainerView( context, (PageElement) spec, assets, rootDirPath, pageId );
                break;

            default:
                Log.w( "ContainerView", "ignoring unrecognized element type=" + spec.type );

                childView = null;
                break;
        }

        return childView;
    }

    /**
     * Builds a new fillPaint for the element's size; a spec without fill leaves the paint as it
     * was. If no gradient shader can be built, the new paint has no shader and keeps the Paint
     * default color.
     */
    private void updateFill( float parentWidth, float parentHeight ) {
        if( spec.fill != null ) {
            fillPaint = new Paint();

            if( spec.fill.gradient == null ) {
                fillPaint.setColor( spec.fill.color );
            }
            else {
                Shader gradient = createGradient( spec.fill.gradient, parentWidth, parentHeight );

                if( gradient != null ) {
                    fillPaint.setShader( gradient );
                }
            }
        }
    }

    /**
     * Only swaps in a gradient shader: a plain border keeps the color set in the constructor, and
     * with no strokePaint nothing changes.
     */
    private void updateStroke( float parentWidth, float parentHeight ) {
        if( spec.border != null ) {
            if( spec.border.gradient != null ) {
                if( strokePaint != null ) {
                    Shader shader = createGradient( spec.border.gradient, parentWidth, parentHeight );

                    if( shader != null ) {
                        strokePaint.setShader( shader );
                        // Opaque white replaces the border color so that color's alpha does not
                        // fade the gradient.
                        strokePaint.setColor( Color.WHITE );
                    }
                }
            }
        }
    }


    /**
     * Sweeps highlightView's maskX from one width left of the element to 1.5 widths right and
     * back, 1500 ms each way, and leaves a running sweep alone. highlightView must be non-null.
     * Example: width 200 animates from -200 to 300, then back to -200.
     */
    @Keep
    private void startClickableHighlightView() {
        if( highlightAnimator == null || !highlightAnimator.isRunning() ) {

            float w = getWidth();
            float start = -w;
            float end = 1.5f * w;

            highlightView.setMaskX( start );

            highlightAnimator = ObjectAnimator.ofFloat( highlightView, "maskX", start, end );
            highlightAnimator.setDuration( 1500 );
            highlightAnimator.setRepeatCount( 1 );
            highlightAnimator.setRepeatMode( ObjectAnimator.REVERSE );
            highlightAnimator.start();
        }
    }

    /**
     * Draws the fill, then the view's own content and children through super.draw, then the border
     * on top. With a corner radius, all three are clipped to the rounded size rectangle until
     * restore.
     */
    @Override
    public void draw( Canvas canvas ) {
        if( spec.border != null && spec.border.cornerRadius > 0.0f ) {
            canvas.save();

            RectF rect = bounds.getSizeRect();
            // Radius is in spec units and scales with the element: cornerRadius 8 at scale 1.5
            // gives 12 pixels.
            float radius = spec.border.cornerRadius * bounds.scale;
            Path clipPath = new Path();

            clipPath.addRoundRect( rect, radius, radius, Path.Direction.CW );
            canvas.clipPath( clipPath );

            if( fillPaint != null ) {
                canvas.drawRect( rect, fillPaint );
            }

            super.draw( canvas );

            if( strokePaint != null ) {
                // The inset rectangle lies half a stroke width inside the frame, so the stroke,
                // centred on its path, stays inside the clip.
                RectF insetRect = bounds.getInsetRect();

                canvas.drawRoundRect( insetRect, radius, radius, strokePaint );
            }

            canvas.restore();
        }
        else {
            if( fillPaint != null ) {
                RectF rect = bounds.getSizeRect();

                canvas.drawRect( rect, fillPaint );
            }

            super.draw( canvas );

            if( strokePaint != null ) {
                canvas.drawRect( bounds.getInsetRect(), strokePaint );
            }
        }
    }

    /**
     * Places this view at geometry.left and geometry.top scaled, using the size from setPosition.
     * Example: left 10 at scale 1.5 with width 100.4 gives left 15 and right (int)(115.4 + 0.5) =
     * 115.
     */
    public void applyLayout() {
        PageElement.Geometry geometry = spec.geometry;
        float dx = geometry.left * bounds.scale;
        float dy = geometry.top * bounds.scale;

        // Add 0.5 to round to the nearest pixel instead of truncating the value.
        layout( (int) ( dx + 0.5 ), (int) ( dy + 0.5 ), (int) ( dx + bounds.getWidth() + 0.5 ), (int) ( dy + bounds.getHeight() + 0.5 ) );

        bounds.layoutDirty = true;
        // Lets the parent's drawChild start drawing a mask pair that has this view as target.
        layoutInitialized.set( true );
    }

    /**
     * Container children ignore the frame offered here and place themselves from their own specs;
     * any other child is stretched over this view's measured size.
     */
    @Override
    protected void onLayout( boolean isChanging, int left, int top, int right, int bottom ) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ContainerView container = (ContainerView) child;

                container.applyLayout();
            }
            else {
                layoutChild( child, width, height );
            }
        }
    }

    protected void layoutChild( View child, int width, int height ) {
        child.layout( 0, 0, width, height );
    }

    /**
     * The measured size always equals the rounded bounds size, whatever the parent asks for. Each
     * child that is not GONE is measured with that exact size before the View default records it.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        RectF frame = bounds.getSizeRect();
        int width = (int) ( frame.width() + 0.5 );
        int height = (int) ( frame.height() + 0.5 );

        widthMeasureSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
        heightMeasureSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );

        measureChildren( widthMeasureSpec, heightMeasureSpec );

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    /**
     * Builds a shader whose start and end points are fractions scaled by the given size;
     * setPosition passes this element's own size. Colors and offsets come from the stops in list
     * order. Returns null when the type is missing or is neither linear nor radial.
     */
    private Shader createGradient( PageElement.Gradient grad, float pageWidth, float pageHeight ) {
        Shader gradient = null;

        if( grad.type != null ) {
            int numStops = grad.stops.size();
            int[] color = new int[numStops];
            float[] stop = new float[numStops];
            int ndx = 0;

            for( PageElement.Stop specStop : grad.stops ) {
                color[ndx] = specStop.color;
                stop[ndx] = specStop.offset;

                ndx++;
            }

            if( grad.type.equals( "linear" ) ) {
                // Example: start (0, 0) and end (1, 1) on a 200 by 100 element run the gradient
                // from (0, 0) to (200, 100).
                gradient = new LinearGradient( pageWidth * grad.start.x, pageHeight * grad.start.y, pageWidth * grad.end.x, pageHeight * grad.end.y, color, stop, Shader.TileMode.CLAMP );
            }
            else if( grad.type.equals( "radial" ) ) {
                // Centred on start, with radius equal to the pixel distance to end. Example: start
                // (0.5, 0.5) and end (1, 0.5) on 200 by 100 give 100 and 0, so the radius is 100.
                float width = pageWidth * ( Math.abs( grad.start.x - grad.end.x ) );
                float height = pageHeight * ( Math.abs( grad.start.y - grad.end.y ) );
                float radius = (float) Math.sqrt( width * width + height * height );

                gradient = new RadialGradient( pageWidth * grad.start.x, pageHeight * grad.start.y, radius, color, stop, Shader.TileMode.CLAMP );
            }
        }

        return gradient;
    }


    /**
     * At this level it does nothing but recurse into container children.
     */
    public void refreshTree() {
        int childrenCount = getChildCount();

        for( int childId = 0; childId < childrenCount; childId++ ) {
            View child = getChildAt( childId );

            if( child instanceof ContainerView ) {
                ContainerView container = (ContainerView) getChildAt( childId );

                container.refreshTree();
            }
        }
    }

    /**
     * Restarts the sweep of every descendant and of this view where a highlight exists, and
     * returns true if any was restarted. |= still calls every child after one has returned true.
     */
    public boolean restartHighlights() {
        boolean started = false;
        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                started |= ( (ContainerView) child ).restartHighlights();
            }
        }

        if( highlightView != null ) {
            startClickableHighlightView();

            return true;
        }

        return started;
    }

    /**
     * Alpha 0 hides the view and any other alpha shows it again. A masked target is the exception:
     * pairMasks keeps it INVISIBLE because only its owner draws it.
     */
    @Override
    public void setAlpha( float value ) {
        // Goes through the invalidate override so the owner, which draws both members, repaints;
        // setRotation and the scale and translation setters below do the same.
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setAlpha( value );

        if( maskOwner == null ) {
            if( value == 0f ) {
                setVisibility( INVISIBLE );
            }
            else if( getVisibility() != VISIBLE ) {
                setVisibility( VISIBLE );
            }
        }
    }

    @Override
    public void setRotation( float value ) {
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setRotation( value );

        bounds.layoutDirty = true;
    }

    /**
     * Sets the scale for this whole subtree and rescales the stroke width.
     */
    @SuppressLint( "NewApi" )
    public void setScale( float value ) {
        // Translations are stored multiplied by bounds.scale. bounds.setScale must run before the
        // translations are reset, because setTranslationX multiplies by the new scale.
        float oldScale = bounds.scale;

        bounds.setScale( value );

        // The first call takes the translation from the spec; later calls convert stored pixels
        // back to spec units with the old scale. Example: spec 10 at old scale 2 is stored as 20;
        // at new scale 3, 20 / 2 = 10 is set again and stored as 30.
        if( oldScale == 0f ) {
            setTranslationX( spec.translation.x );
            setTranslationY( spec.translation.y );
        }
        else {
            setTranslationX( getTranslationX() / oldScale );
            setTranslationY( getTranslationY() / oldScale );
        }

        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ( (ContainerView) child ).setScale( value );
            }
        }

        if( strokePaint != null ) {
            // strokePaint exists only when border.width > 0, so border is non-null here. Widths
            // below 1 are raised to 1: 0.5 at scale 2 draws 2 pixels wide.
            strokePaint.setStrokeWidth( Math.max( 1.0f, spec.border.width ) * value );
        }
    }

    @Override
    public void setScaleX( float value ) {
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setScaleX( value );

        bounds.layoutDirty = true;
    }

    @Override
    public void setScaleY( float value ) {
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setScaleY( value );

        bounds.layoutDirty = true;
    }

    /**
     * Takes spec units and stores pixels; before the first setScale the scale is 0, so any
     * translation is stored as 0.
     */
    @Override
    public void setTranslationX( float value ) {
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setTranslationX( value * bounds.scale );

        bounds.layoutDirty = true;
    }

    @Override
    public void setTranslationY( float value ) {
        if( maskedPartner != null || maskOwner != null ) {
            invalidate();
        }

        super.setTranslationY( value * bounds.scale );

        bounds.layoutDirty = true;
    }

    /**
     * A masked target drops the dirty rectangle and repaints its whole owner, since its pixels
     * appear only inside the owner's mask layer; the Rect overload below does the same.
     */
    @Override
    public void invalidate( int l, int t, int r, int b ) {
        if( maskOwner != null ) {
            maskOwner.invalidate();
        }
        else {
            super.invalidate( l, t, r, b );
        }
    }

    @Override
    public void invalidate( Rect dirty ) {
        if( maskOwner != null ) {
            maskOwner.invalidate();
        }
        else {
            super.invalidate( dirty );
        }
    }

    /**
     * A target forwards to its owner. An owner also invalidates its parent, because the pair is
     * composited by the parent's drawChild over the parent's bounds.
     */
    @Override
    public void invalidate() {
        if( maskOwner != null ) {
            maskOwner.invalidate();
        }
        else {
            if( maskedPartner != null ) {
                ViewParent parent = getParent();

                if( parent != null ) {
                    ( (View) parent ).invalidate();
                }
            }

            super.invalidate();
        }
    }

    /**
     * Pressed state is shown at once instead of after the delay used inside scrolling containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public String toString() {
        return "name='" + spec.name + "', id='" + spec.id + "'";
    }

    /**
     * Returns true once some element handles the tap. An element with an action first checks its
     * own rendering at the point and returns false at once on a transparent pixel. Children are
     * tried in index order, in their local coordinates. If none handles the tap, an element with
     * an action plays its fade highlight and claims it.
     */
    public boolean handleTouch( float x, float y, RootView.EventsListener listener ) {
        boolean done = false;

        if( spec.action != null ) {
            // Renders the element, with fill, children and border, into a new bitmap at its
            // current size on each such tap.
            Bitmap b = captureAlphaBitmap( getWidth(), getHeight() );

            // Truncated, not rounded: x and y are below the width and height, and so is the pixel.
            int color = b.getPixel( (int) x, (int) y );

            if( Color.alpha( color ) == 0 ) return false;
        }

        float[] coords = new float[2];
        int childrenCount = getChildCount();

        for( int childId = 0; childId < childrenCount && !done; childId++ ) {
            View view = getChildAt( childId );

            if( view instanceof ContainerView ) {
                ContainerView child = (ContainerView) getChildAt( childId );

                if( hitTestChild( x, y, child, coords ) ) {
                    if( child.handleTouch( coords[0], coords[1], listener ) ) {
                        done = true;
                    }
                }
            }
        }

        if( !done ) {
            if( spec.action != null ) {
                fadeInHighlight( listener );

                done = true;
            }
        }

        return done;
    }

    /**
     * At this level a hit is reported only through a descendant; handleScale and handleScroll
     * recurse the same way.
     */
    public boolean handleFling( float x, float y, float velocityX, float velocityY ) {
        boolean done = false;
        float[] coords = new float[2];
        int childrenCount = getChildCount();

        for( int childId = 0; childId < childrenCount && !done; childId++ ) {
            View view = getChildAt( childId );

            if( view instanceof ContainerView ) {
                ContainerView child = (ContainerView) getChildAt( childId );

                if( hitTestChild( x, y, child, coords ) ) {
                    if( child.handleFling( coords[0], coords[1], velocityX, velocityY ) ) {
                        done = true;
                    }
                }
            }
        }

        return done;
    }

    public boolean handleScale( float x, float y, float scale ) {
        boolean done = false;
        float[] coords = new float[2];
        int childrenCount = getChildCount();

        for( int childId = 0; childId < childrenCount && !done; childId++ ) {
            View view = getChildAt( childId );

            if( view instanceof ContainerView ) {
                ContainerView child = (ContainerView) getChildAt( childId );

                if( hitTestChild( x, y, child, coords ) ) {
                    if( child.handleScale( coords[0], coords[1], scale ) ) {
                        done = true;
                    }
                }
            }
        }

        return done;
    }

    /**
     * Sizes this element as its parent's size minus its scaled left-plus-right and top-plus-bottom
     * margins, then sizes its children against the result. Example: parent 400 wide, left 20,
     * right 30, scale 2 gives 400 - 100 = 300.
     */
    public void setPosition( float parentWidth, float parentHeight ) {
        PageElement.Geometry geometry = spec.geometry;
        float elementWidth = geometry.left + geometry.right;
        float offsetX = parentWidth - ( elementWidth * bounds.scale );
        float elementHeight = geometry.top + geometry.bottom;
        float offsetY = parentHeight - ( elementHeight * bounds.scale );

        // A result below 1 pixel on either axis leaves the previous size, inset, children and
        // paints untouched.
        if( offsetX < 1.0f || offsetY < 1.0f ) return;

        bounds.setSize( offsetX, offsetY );

        if( spec.border != null ) {
            if( spec.border.width > 0.0f ) {
                // Half the scaled stroke width, matching what setScale gives strokePaint. setInset
                // copies the frame set by setSize, so it must follow it.
                bounds.setInset( Math.max( 1.0f, spec.border.width ) * bounds.scale / 2.0f );
            }
        }

        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ContainerView container = (ContainerView) child;

                container.setPosition( offsetX, offsetY );
            }
        }

        // Paints are rebuilt last because gradient coordinates are pixels of the new size.
        updateFill( offsetX, offsetY );
        updateStroke( offsetX, offsetY );
    }

    public boolean handleScroll( float x, float y, float distanceX, float distanceY ){
        boolean done = false;
        float[] coords = new float[2];
        int childrenCount = getChildCount();

        for( int childId = 0; childId < childrenCount && !done; childId++ ) {
            View view = getChildAt( childId );

            if( view instanceof ContainerView ) {
                ContainerView child = (ContainerView) getChildAt( childId );

                if( hitTestChild( x, y, child, coords ) ) {
                    if( child.handleScroll( coords[0], coords[1], distanceX, distanceY ) ) {
                        done = true;
                    }
                }
            }
        }

        return done;
    }

    /**
     * Reuses a highlight of the same color and replaces one of a different color. If a view
     * Animation is attached to the old highlight, it returns without starting a sweep. The final
     * sweep call does nothing while a sweep is running.
     */
    public void showHighlight( int color ) {
        if( highlightView != null && highlightView.color != color ) {
            if( highlightView.getAnimation() != null ) {
                return;
            }

            removeView( highlightView );

            highlightView = null;
        }

        if( highlightView == null ) {
            highlightView = new HighlightView( this, color );

            addView( highlightView );
        }
        startClickableHighlightView();
    }

    /**
     * The fade view is created once with the spec's highlight color and reused. Each call starts a
     * new 0 to 1 alpha animation, and the listener receives the action only when that animation
     * ends.
     */
    public void fadeInHighlight( RootView.EventsListener listener ) {
        if( fadeHighlightView == null ) {
            fadeHighlightView = new HighlightView( this, spec.highlightColor );

            addView( fadeHighlightView );
        }

        AlphaAnimation anim = new AlphaAnimation( 0f, 1f );

        anim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart( Animation animation ) {
                // Not needed.
            }

            @Override
            public void onAnimationEnd( Animation animation ) {
                if( listener != null ) listener.onEvent( spec.action );
            }

            @Override
            public void onAnimationRepeat( Animation animation ) {
                // Not needed.
            }
        } );

        fadeHighlightView.startAnimation( anim );
    }

    public boolean getLayoutInitialized() {
        return layoutInitialized.get();
    }

    /**
     * Renders this view through its own draw override into a new ARGB_8888 bitmap of the given
     * size, after re-applying the current frame through layout. A width or height of 0 logs a
     * warning and returns null.
     */
    public Bitmap captureAlphaBitmap( int width, int height ) {
        if( width == 0 || height == 0 ) {
            Log.w( "ContainerView", "createImageAlphaBitmap: bad width=" + width + ", height=" + height );

            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );

        layout( getLeft(), getTop(), getRight(), getBottom() );

        draw( canvas );

        if( bitmap == null ) {
            Log.w( "ContainerView", "imageAlphaBitmap is null" );
        }

        return bitmap;
    }

    /**
     * Pixel geometry of one element: size is anchored at (0, 0), and frame copies it on setSize
     * unless setBounds replaces it. insetFrame is a snapshot of frame taken when setInset runs and
     * does not follow later changes. The getters return the live RectF objects, so a caller that
     * changes one changes the box.
     */
    protected final class LayoutBox {
        private final RectF size;
        private final RectF frame;
        private final RectF insetFrame;
        protected float scale;
        private boolean layoutDirty;

        private LayoutBox() {
            size = new RectF();
            frame = new RectF();
            insetFrame = new RectF();

            // Stays 0 until the first setScale, which tests for 0 to detect its first call.
            scale = 0f;
        }

        protected void setScale( float newScale ) {
            scale = newScale;
        }

        protected void setSize( float width, float height ) {
            size.set( 0, 0, width, height );
            frame.set( size );
        }

        public RectF getSizeRect() {
            return size;
        }

        public float getHeight() {
            return size.height();
        }

        public float getWidth() {
            return size.width();
        }

        protected void setBounds( float left, float top, float right, float bottom ) {
            frame.set( left, top, right, bottom );
        }

        protected void setInset( float inset ) {
            insetFrame.set( frame );
            insetFrame.inset( inset, inset );
        }

        public RectF getInsetRect() {
            return insetFrame;
        }
    }

}
