/*
 * A button that shows icon glyphs in the shared icon font and centers its content. Only when no
 * padding is set does it add 10 dp of horizontal padding. In the layout editor it shows a sample
 * glyph.
 */
package su.zenlebex.client.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import su.zenlebex.client.R;

public class IconButton extends AppCompatButton {

    public IconButton(Context context) {
        super(context);
        IconFont.applyFont(this,getIconFont(),context);
        initView();
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFont.applyFont(this,getIconFont(),context);
        initView();
    }

    private void initView(){
        setGravity(Gravity.CENTER);
        // Padding from attributes or styles is kept. Only a fully unpadded button gets the default
        // of 0 vertical and 10 dp horizontal, which is 20 px on each side at density 2.
        if (getPaddingTop() == 0 && getPaddingBottom() == 0 && getPaddingStart() == 0 && getPaddingEnd() == 0){
            int v = toPx(0);
            int h = toPx(10);
            setPadding(h, v, h, v);
        }

        if (isInEditMode()){
            showPreviewText();
        }
    }

    protected int toPx(int dp){
        return (int) (dp * getDensity());
    }

    protected float getDensity(){
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFont.fontId;
    }

    public void showPreviewText(){
        setText(getContext().getString(R.string.icon_fa_bolt));
    }
}
