/*
 * Text view that applies the font named by the iconFont string resource through IconFontHelper in
 * both constructors, so it gets the font whether built in code or inflated from XML.
 */
package su.zenlebex.client.ui.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import su.zenlebex.client.R;

public class Icon extends TextView {
    public Icon(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
}
