/*
 * A linear layout whose height is set to 0.8 of its measured width and which carries three custom
 * drawable states: registered, has free and has new orders. Each setter rebuilds the drawable
 * state only when its flag actually changes. onCreateDrawableState then merges every flag that is
 * set.
 */
package su.zenlebex.client.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client.R;

public class SquareGridLayout extends LinearLayout{
    private boolean registered = false;
    private boolean hasFree = false;
    private boolean hasNewOrders = false;

    private static final int[] registeredState = {R.attr.state_registered};
    private static final int[] hasFreeState = {R.attr.state_hasfree};
    private static final int[] hasNewOrdersState = {R.attr.state_hasneworders};

    public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Three slots are reserved, one per flag, so all of them can be merged at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (registered) {
            mergeDrawableStates(drawableState, registeredState);
        }
        if (hasFree){
            mergeDrawableStates(drawableState, hasFreeState);
        }
        if (hasNewOrders){
            mergeDrawableStates(drawableState, hasNewOrdersState);
        }
        return drawableState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height follows width: a width of 500 px gives 400 px, and 333 px gives 266.4, truncated
        // to 266.
        setMeasuredDimension(getMeasuredWidth(), new Double(getMeasuredWidth() * 0.8).intValue());
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent is told a height of 0.8 of the new width, matching onMeasure, rather than the
        // height actually passed in.
        super.onSizeChanged(w, new Double(w * 0.8).intValue(), oldw, oldh);
        requestLayout();
    }

    public void setRegistered(boolean registered){
        if (this.registered != registered){
            this.registered = registered;
            refreshDrawableState();
        }
    }

    public void setHasfree(boolean hasFree){
        if (this.hasFree != hasFree){
            this.hasFree = hasFree;
            refreshDrawableState();
        }
    }

    public void setHasNewOrders(boolean hasNewOrders){
        if (this.hasNewOrders != hasNewOrders){
            this.hasNewOrders = hasNewOrders;
            refreshDrawableState();
        }
    }
}
