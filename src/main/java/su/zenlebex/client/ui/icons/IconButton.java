/*
 * Button that applies the font named by the iconFont string resource through IconFontHelper in
 * both constructors, so its label gets the font whether built in code or inflated from XML.
 */
package su.zenlebex.client.ui.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import su.zenlebex.client.R;

public class IconButton extends Button {
    public IconButton(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
}
