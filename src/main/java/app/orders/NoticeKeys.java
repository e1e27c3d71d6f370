/*
 * Holds a fixed, ordered array of notice type keys as a shared constant.
 */
package app.orders;

public abstract class NoticeKeys
{
	public static final String types[] = { "CHAT_ORDER","NOTICE","ON_THE_RUN","PRE_ORDER","POWER_SAVE","ORDERS","IMPORTANT.NOTICE","IMPORTANT.ORDERS" };
}
