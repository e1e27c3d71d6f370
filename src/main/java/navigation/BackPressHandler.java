package navigation;

/**
 * A screen that handles the back key itself; true means the press was consumed.
 */
public interface BackPressHandler {
    boolean handleBackPressed();
}
