package app.ids;

/**
 * Resource string id
 */
public abstract class StringRes {
    /**
     * Assigned in a static block, so callers read it at run time.
     */
    public static final int stringId;

    static { stringId = 2131951890; }
}
