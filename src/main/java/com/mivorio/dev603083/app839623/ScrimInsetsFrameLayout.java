/*
 * A FrameLayout that paints a scrim drawable over the system-window inset strips, on top of its
 * children. fitSystemWindows keeps a copy of the insets, turns drawing on only when a drawable was
 * given, and asks for a redraw. draw then fills the top and bottom strips across the full width,
 * and the left and right strips between them. The drawable's callback is attached and detached
 * along with the window.
 */
package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    public interface OnInsetsCallback {}

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * One Rect is reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * The drawable comes from the insetForeground attribute of the ScrimInsetsFrameLayout
     * styleable, and the array is recycled right after reading. Drawing stays off until
     * fitSystemWindows turns it on.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim lands above the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if(insets != null && scrimDrawable != null) {
            int state = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content is scrolled. Example: with height 800, top inset 24 and bottom inset 48, the
            // top strip spans y 0 to 24, the bottom strip 752 to 800 and the side strips 24 to
            // 752, so each corner is painted once.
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

            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the passed Rect don't alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable != null) {
            // The callback lets an animated drawable invalidate this view; it is cleared on detach
            // so the drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }
}
