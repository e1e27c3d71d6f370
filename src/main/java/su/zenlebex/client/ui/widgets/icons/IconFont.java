/*
 * Applies the icon font to text views. fontId is a shared static default that Icon and IconButton
 * read when they are constructed.
 */
package su.zenlebex.client.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import su.zenlebex.client.R;

public abstract class IconFont {
    public static int fontId = R.font.fontawesome;

    public static void applyFont(TextView target, int fontResId, Context context){
        // An id of 0 means no font, and a load failure leaves the current typeface unchanged.
        if (fontResId != 0){
            Typeface typeface = FontCache.getTypeface(fontResId, context);

            if (typeface != null){
                target.setTypeface(typeface);
            }
        }
    }
}
