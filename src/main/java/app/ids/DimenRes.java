package app.ids;

/**
 * Resource dimen id
 */
public abstract class DimenRes {
    /**
     * Assigned in a static block, so callers read it at run time.
     */
    public static final int dimenId;

    static { dimenId = 2131099759; }
}
