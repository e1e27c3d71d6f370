/*
 * A text view that renders icon glyphs by applying the font returned by getIconFont, through
 * IconFont and its cache, in both constructors.
 */
package su.zenlebex.client.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Icon extends AppCompatTextView {

    public Icon(Context context) {
        super(context);
        IconFont.applyFont(this,getIconFont(),context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFont.applyFont(this,getIconFont(),context);
    }

    /**
     * Converts dp to pixels by screen density and truncates: 5 dp at density 1.5 gives 7 px.
     */
    public int toPx(int dp){
        return (int) (dp * getDensity());
    }

    public float getDensity(){
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFont.fontId;
    }
}
