/*
 * Paints a drawable over the system-window inset strips after drawing the linear layout's
 * children. The drawable is read from styled attributes at construction. fitSystemWindows stores a
 * copy of the insets, enables drawing when a drawable exists and schedules a redraw. draw then
 * paints the top, bottom, left and right strips in scroll-adjusted coordinates. Until insets
 * arrive, nothing is painted.
 */
package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws the scrim in the insets areas once the system
 * insets are known. For more information, check {@link android.R.attr#fitsSystemWindows}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Rect insets;
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads index 0 of the ScrimInsetsFrameLayout styleable and recycles the TypedArray.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // While willNotDraw is set, the framework may skip this view's draw and only dispatch to
        // its children, so no scrim appears before fitSystemWindows clears the flag.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Left and right strips span only between the top and bottom insets, so the corners are
        // painted once. Example: a 1080x1920 view with insets top 63, bottom 126, left 0, right 48
        // gets a top strip over y 0..63, a bottom strip over y 1794..1920, an empty left strip,
        // and a right strip over x 1032..1080, y 63..1794.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Restoring to the saved count undoes the translate before the canvas goes back to the
            // caller.
            canvas.restoreToCount(sc);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying the rect means later changes to the caller's object do not alter the stored
        // insets; returning true marks the insets as consumed.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame rather than drawing at once.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering this view as the callback lets the drawable invalidate it;
            // onDetachedFromWindow clears it so the drawable keeps no reference to a detached
            // view.
            scrimDrawable.setCallback(this);
        }
     }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the callback for inset changes.
     */
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    private OnInsetsCallback insetsCallback;

    public static interface OnInsetsCallback {

    }
}
