/*
 * Holds three view ids as constants, all assigned together in one static initializer block.
 */
package app.ids;

public abstract class ViewRes {
    public static final int listId;

    public static final int buttonId;

    public static final int textId;

    static {
        listId = 2131362104;
        buttonId = 2131362147;
        textId = 2131362148;
    }
}
