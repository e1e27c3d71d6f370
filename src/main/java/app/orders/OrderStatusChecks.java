/*
 * Sorts integer order status codes into open, accepted, archived, cancel and waiting groups; each
 * check returns false for a null status.
 */
package app.orders;

public abstract class OrderStatusChecks
{
	public static boolean isOpenStatus( Integer status )
	{
		if( status == null )
			return false;

		if( 1 == status || 5 == status )
			return false;

		return true;
	}

	public static boolean isAcceptedStatus( Integer status )
	{
		if( status == null )
			return false;

		// Accepted means 10, 2, or 51 to 55 except 52: for example, 53 passes while 52 and 50
		// fail.
		if( status == 10 ||
			status == 2 ||
			status > 50 && status <= 55 && status != 52 )
		{
			return true;
		}
		return false;
	}

	public static boolean isArchivedStatus( Integer status )
	{
		if( status == null )
			return false;

		// Excludes exactly 100, which isCancelStatus still counts, so 95 is both archived and
		// cancel, and 100 is cancel only.
		return status >= 90 && status != 100;
	}

	public static boolean isCancelStatus( Integer status )
	{
		if( status == null )
			return false;

		return status >= 90;
	}

	public static boolean isWaitingStatus( Integer status )
	{
		if( status == null )
			return false;

		if( status == 3 || status == 11 || status == 7 )
			return true;
		return false;
	}
}
