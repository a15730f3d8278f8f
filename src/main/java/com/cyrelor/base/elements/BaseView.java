/*
 * Base view group for the page element tree. It passes prepare, pause and resume calls down to
 * ContainerView children and maps a point into a child's local coordinates. It also pairs sibling
 * containers into mask pairs: pairMasks records each pair on both members and hides the target.
 * drawChild then draws the owner only where the target has coverage. ContainerView extends this
 * class, so the same pairing and drawing apply at every level.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.pages.PageElement;

import java.util.HashMap;

public abstract class BaseView extends ViewGroup {

    /**
     * Shared by every instance. With DST_IN, restoring a layer saved with this paint keeps what
     * lies beneath only where the layer has alpha, and drawChild uses this to cut the owner to the
     * target's shape.
     */
    protected final static Paint maskPaint = new Paint();
    protected final static int clearColor = Color.argb( 0, 0, 0, 255 );

    static {
        maskPaint.setFilterBitmap( false );
        maskPaint.setColor( Color.GREEN );

        PorterDuffXfermode xfermode = new PorterDuffXfermode( PorterDuff.Mode.DST_IN );

        maskPaint.setXfermode( xfermode );
    }

    public BaseView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public BaseView( Context context ) {
        super( context );
    }

    /**
     * Only ContainerView children are visited, and each recurses into its own; pauseChildren and
     * resumeChildren below walk the tree the same way.
     */
    public void prepareChildren() {
        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ( (ContainerView) child ).prepareChildren();
            }
        }
    }

    public void pauseChildren() {
        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ( (ContainerView) child ).pauseChildren();
            }
        }
    }

    public void resumeChildren() {
        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ( (ContainerView) child ).resumeChildren();
            }
        }
    }

    /**
     * Writes the point in the child's local coordinates into coords, even on a miss, and returns
     * whether it lies inside the child's width and height. Example: a child at left 100, top 50
     * with an identity matrix maps point (130, 70) to (30, 20), a hit for a 40 by 40 child.
     */
    protected boolean hitTestChild( float x, float y, View child, float[] coords ) {
        // Check if we're in the child's frame.
        int dx = child.getLeft();
        int dy = child.getTop();

        x -= dx;
        y -= dy;

        coords[0] = x;
        coords[1] = y;

        Matrix imatrix = new Matrix();

        // getMatrix holds the child's rotation, scale and translation but not its left and top, so
        // those were subtracted first; if invert fails, imatrix stays the identity.
        Matrix matrix = child.getMatrix();

        matrix.invert( imatrix );

        imatrix.mapPoints( coords );

        x = coords[0];
        y = coords[1];

        return x >= 0f && x < child.getWidth() && y >= 0f && y < child.getHeight();
    }

    /**
     * Pairs siblings only: a child whose spec.mask names another child's id becomes that child's
     * owner. If two children name the same target, the later one in child order wins.
     */
    protected void pairMasks() {
        HashMap<String, ContainerView> maskOwners = new HashMap<>();

        int childrenCount = getChildCount();

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ContainerView container = (ContainerView) child;
                PageElement.Link mask = container.spec.mask;

                if( mask != null ) {
                    maskOwners.put( mask.targetId, container );
                }
            }
        }

        for( int i = 0; i < childrenCount; i++ ) {
            View child = getChildAt( i );

            if( child instanceof ContainerView ) {
                ContainerView target = (ContainerView) child;
                ContainerView owner = maskOwners.get( target.spec.id );

                if( owner != null ) {
                    owner.maskedPartner = target;
                    owner.setLayerType( LAYER_TYPE_HARDWARE, null );

                    target.maskOwner = owner;
                    // Hidden so the normal child pass skips it; drawChild draws it only inside its
                    // owner's mask layer.
                    target.setVisibility( INVISIBLE );
                }
            }
        }
    }

    @Override
    protected boolean drawChild( Canvas canvas, View child, long drawingTime ) {
        if( child instanceof ContainerView ) {
            ContainerView owner = (ContainerView) child;
            ContainerView maskedChild = owner.maskedPartner;

            if( maskedChild != null ) {
                // The whole pair is skipped when either member is effectively transparent or
                // hidden, or before the target has been laid out once.
                if( maskedChild.getAlpha() < 0.01 ) return false;
                if( child.getAlpha() == 0f || child.getVisibility() != VISIBLE ) return false;
                if( !maskedChild.getLayoutInitialized() ) return false;

                RectF bounds;

                if( this instanceof ContainerView ) {
                    bounds = ( (ContainerView) this ).bounds.getSizeRect();
                }
                else {
                    bounds = new RectF( 0, 0, getWidth(), getHeight() );
                }

                // Layer one takes the owner; layer two, saved with maskPaint, takes the target on
                // a transparent start. The first restore composites layer two onto layer one with
                // DST_IN, and the second puts the result on the canvas.
                canvas.saveLayer( bounds, null, Canvas.ALL_SAVE_FLAG );

                boolean changed = super.drawChild( canvas, owner, drawingTime );

                canvas.saveLayer( bounds, maskPaint, Canvas.ALL_SAVE_FLAG );

                canvas.drawColor( clearColor );

                changed |= super.drawChild( canvas, maskedChild, drawingTime );

                canvas.restore();
                canvas.restore();

                return changed;
            }
        }

        return super.drawChild( canvas, child, drawingTime );
    }


}
