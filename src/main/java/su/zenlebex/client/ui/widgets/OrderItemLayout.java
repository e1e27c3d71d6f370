/*
 * A linear layout that exposes a custom active drawable state, so selectors in its background can
 * style an active order item differently.
 */
package su.zenlebex.client.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client.R;

public class OrderItemLayout extends LinearLayout {
    private static final int[] stateActive = {R.attr.state_active};
    private boolean active = false;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are requested so the custom state fits when merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (active) {
            mergeDrawableStates(drawableState, stateActive);
        }
        return drawableState;
    }

    public OrderItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActive(boolean active){
        // The drawable state is rebuilt only on a real change.
        if (this.active != active) {
            this.active = active;
            refreshDrawableState();
        }
    }
}
