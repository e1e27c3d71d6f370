/*
 * Holds one layout resource id as a constant, set in a static initializer.
 */
package app.ids;

public abstract class LayoutRes {
    public static final int layoutId;

    static { layoutId = 2131558451; }
}
