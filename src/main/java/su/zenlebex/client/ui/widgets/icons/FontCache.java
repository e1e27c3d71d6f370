/*
 * Loads font resources through ResourcesCompat and keeps each loaded typeface in a static table
 * keyed by resource id, so repeated lookups reuse one Typeface.
 */
package su.zenlebex.client.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public abstract class FontCache {
    private static final Hashtable cache = new Hashtable();

    public static Typeface getTypeface(int fontResId, Context context){
        Typeface tf = (Typeface) cache.get(fontResId);

        if(tf == null) {
            try {
                tf = ResourcesCompat.getFont(context, fontResId);
            }
            catch (Exception e) {
                return null;
            }
            cache.put(fontResId, tf);
        }
        return tf;
    }
}
