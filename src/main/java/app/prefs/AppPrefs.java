/*
 * Reads and writes app preferences in SharedPreferences, taking defaults from a lazily built
 * static map. A boolean read takes its default from that map. For keys in a fixed list it first
 * tries a stored boolean, and otherwise it compares a stored string with "1". The home point is
 * kept as two string coordinates plus an int radius, written together by setHomePoint and read
 * back as null or zero when missing or unreadable.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client.R;

public abstract class AppPrefs
{
	/**
	 * Filled on the first getDefaults call and returned unchanged by later calls.
	 */
	public static Map defaults = null;

	public static boolean readBooleanWithDefault( SharedPreferences pref, String key )
	{
		boolean defval = false;
		// A key with no entry gives null here, so the default stays false.
		Boolean boolVal = (Boolean)AppPrefs.getDefaults().get( key );
		if( boolVal != null )
			defval = boolVal.booleanValue();
		return AppPrefs.readBooleanOrString( pref, key, defval );
	}

	public static boolean readBooleanOrString( SharedPreferences pref, String key, boolean defval )
	{
		// Only listed keys are tried with getBoolean, and a ClassCastException from a value stored
		// under another type falls through to the string read.
		if( AppPrefs.booleanKeys().contains( key ) )
		{
			try
			{
				return pref.getBoolean( key, defval );
			}
			catch( ClassCastException e )
			{
			}
		}

		// The string default of "1" or "0" mirrors defval, so a missing key returns defval, and
		// any stored string other than "1" reads as false.
		return "1".equals( pref.getString( key, defval ? "1" : "0" ) );
	}

	public static List booleanKeys()
	{
		// A new list is built on every call, and membership decides which keys readBooleanOrString
		// reads as booleans first.
		return new ArrayList()
		{
			{
				add( "keepKeyguardOff" );
				add( "speechIncomingOrder" );
				add( "showOrderMapByDefault" );
			}
		};
	}

	public static Map getDefaults()
	{
		if( AppPrefs.defaults != null )
			return AppPrefs.defaults;

		AppPrefs.defaults =  new HashMap()
		{
			{
				put( "locale", "system" );
				put( "keepKeyguardOff", true );
				put( "speechIncomingOrder", true );
				put( "showOrderMapByDefault", false );

				// Sound entries hold raw resource ids as Integer values, unlike the Boolean and
				// String entries above.
				put( "orderSound", R.raw.notify_incoming_order );
				put( "sound:order:next", R.raw.notify_next_order );
				put( "sound:order:confirmed", R.raw.notify_order_confirm );
				put( "sound:order:changed", R.raw.notify_order_changed );
				put( "sound:order:canceled", R.raw.notify_order_canceled );

				put( "foSound", R.raw.notify_new_free_order );
				put( "roSound", R.raw.notify_new_preorder );
				put( "newRoSound", R.raw.notify_preorder_assigned );
				put( "sound:preorder:confirm", R.raw.notify_preorder_confirm );

				put( "sound:alert", R.raw.notify_alert );
				put( "sound:order:message", R.raw.notify_message );
				put( "sound:taximeter:start_ask", R.raw.notify_start_taximeter );
				put( "disconnectSound", R.raw.notify_disconnect );
				put( "sound:taximeter:paused", R.raw.notify_pauseloop );
				put( "sound:extras:checkout", R.raw.notify_extras_add );

				put( "sound:channel:incoming_order", R.raw.notify_order_confirm );
				put( "sound:channel:articles", R.raw.notify_message );
				put( "sound:channel:chat:order", R.raw.notify_chat_message );
				put( "sound:channel:push", R.raw.notify_message );
				put( "sound:channel:preorder", R.raw.notify_new_preorder );
				put( "sound:channel:power_save", R.raw.notify_message );
			}
		};
		return AppPrefs.defaults;
	}

	public static double[] getHomePoint( SharedPreferences pref )
	{
		try
		{
			String lat = pref.getString( "home_point_lat", null );
			String lon = pref.getString( "home_point_lon", null );
			// Coordinates are stored as strings, and if either is absent the result is null, as it
			// is for a non-string value or an unparsable number.
			if( lat == null || lon == null )
				return null;
			// The result is ordered latitude, then longitude.
			return new double[] { Double.parseDouble( lat ), Double.parseDouble( lon ) };
		}
		catch( ClassCastException | NumberFormatException e )
		{
			return null;
		}
	}

	public static int getHomeRadius( SharedPreferences pref )
	{
		try
		{
			// A missing key or a value stored as a non-int yields 0.
			return pref.getInt( "home_point_radius", 0 );
		}
		catch( ClassCastException e )
		{
		}
		return 0;
	}

	public static void setHomePoint( SharedPreferences pref, double lat, double lon, int radius )
	{
		// All three values go through one editor and are saved with apply, which updates memory at
		// once and writes to disk in the background; String.valueOf keeps the doubles in a text
		// form that getHomePoint parses back.
		pref.edit()
			.putString( "home_point_lat", String.valueOf( lat ) )
			.putString( "home_point_lon", String.valueOf( lon ) )
			.putInt( "home_point_radius", radius )
			.apply();
	}
}
