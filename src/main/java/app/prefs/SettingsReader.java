/*
 * Reads confirmation flags, home-area mode and numeric home limits from SharedPreferences, falling
 * back to fixed defaults when a value is missing, mistyped or out of range. Boolean reads work
 * like those in AppPrefs but take defaults from a map that starts empty, so they default to false
 * unless something fills it. Mode strings are normalized to one of four values before every check.
 * Numeric settings are parsed from stored strings, and getCacheKey joins the normalized mode and
 * three home limits into one string.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SettingsReader
{
	/**
	 * getCache creates this empty on first use, and readBooleanPref treats a missing entry as
	 * false.
	 */
	public static Map cache = null;

	public static boolean readBooleanPref( SharedPreferences pref, String key )
	{
		boolean defval = false;
		Boolean boolVal = (Boolean)SettingsReader.getCache().get( key );
		if( boolVal != null )
			defval = boolVal.booleanValue();
		return SettingsReader.readBooleanOrDefault( pref, key, defval );
	}

	public static boolean readBooleanOrDefault( SharedPreferences pref, String key, boolean defval )
	{
		// Listed keys try getBoolean first; other keys, or a ClassCastException, go to the string
		// read, where only "1" counts as true.
		if( SettingsReader.cfrmKeys().contains( key ) )
		{
			try
			{
				return pref.getBoolean( key, defval );
			}
			catch( ClassCastException e )
			{
			}
		}

		return "1".equals( pref.getString( key, defval ? "1" : "0" ) );
	}

	public static List cfrmKeys()
	{
		return new ArrayList()
		{
			{
				add( "cfrmStartStop" );
				add( "cfrmTime" );
				add( "cfrmOnplace" );
				add( "cfrmReject" );
				add( "reserv_dontsend" );
				add( "order_sendregtime" );
			}
		};
	}

	/* lazily created map of boolean defaults, empty by default */
	public static Map getCache()
	{
		if( SettingsReader.cache != null )
			return SettingsReader.cache;

		// Assigns and returns in one expression, so later calls get this same map.
		return SettingsReader.cache = new HashMap();
	}

	public static boolean isModeEnabled( String mode )
	{
		// A null or unrecognized mode counts as off, so enabled means point, district or both.
		return !"off".equals( SettingsReader.normalizeMode( mode ) );
	}

	public static boolean isPointMode( String mode )
	{
		mode = SettingsReader.normalizeMode( mode );
		return "point".equals( mode ) || "both".equals( mode );
	}

	public static boolean isDistrictMode( String mode )
	{
		mode = SettingsReader.normalizeMode( mode );
		return "district".equals( mode ) || "both".equals( mode );
	}

	public static String normalizeMode( String mode )
	{
		if( mode == null )
			return "off";

		// Surrounding spaces are trimmed and case is lowered with a fixed English locale, so "
		// Both " becomes "both" whatever the device language.
		mode = mode.trim().toLowerCase( Locale.ENGLISH );
		switch( mode )
		{
			case "off":
			case "point":
			case "district":
			case "both":
				return mode;
			default:
				return "off";
		}
	}

	public static double readDoubleOrDefault( SharedPreferences pref, String key, double defval )
	{
		try
		{
			String value = pref.getString( key, null );
			if( value != null )
			{
				// A comma decimal separator is accepted, so "2,5" parses as 2.5; a NaN or infinite
				// result falls back to defval.
				double out = Double.parseDouble( value.trim().replace( ',', '.' ) );
				if( !Double.isNaN( out ) && !Double.isInfinite( out ) )
					return out;
			}
		}
		catch( ClassCastException | NumberFormatException e )
		{
		}
		return defval;
	}

	/**
	 * Returns null when the value is absent, not stored as a string, or not a whole number, so
	 * each caller picks its own default.
	 */
	private static Integer readInteger( SharedPreferences pref, String key )
	{
		try
		{
			String value = pref.getString( key, null );
			if( value != null )
				return Integer.parseInt( value.trim() );
		}
		catch( ClassCastException | NumberFormatException e )
		{
		}
		return null;
	}

	public static int getMaxRadius( SharedPreferences pref )
	{
		Integer limit = SettingsReader.readInteger( pref, "home_max_radius" );
		// A zero or negative value is replaced by 5000.
		return limit != null && limit > 0 ? limit : 5000;
	}

	public static int getDailyLimit( SharedPreferences pref )
	{
		Integer limit = SettingsReader.readInteger( pref, "home_daily_limit" );
		// Unlike the radius settings, zero is kept here, and only a negative value gives 2.
		return limit != null && limit >= 0 ? limit : 2;
	}

	public static int getRadiusStep( SharedPreferences pref )
	{
		Integer step = SettingsReader.readInteger( pref, "home_radius_step" );
		// The step is capped at the max radius: a step of 800 with a max of 500 gives 500.
		return Math.min( step != null && step > 0 ? step : 500, SettingsReader.getMaxRadius( pref ) );
	}

	public static List buildRadiusSteps( int maxRadius, int radiusStep )
	{
		List steps = new ArrayList();
		if( maxRadius <= 0 )
			return steps;

		// The long counter stops radius += step from overflowing int near Integer.MAX_VALUE. With
		// max 2000 and step 500 the list is 500, 1000, 1500 and 2000, while max 1200 with step 500
		// gives 500 and 1000 and never reaches 1200.
		long step = radiusStep > 0 ? Math.min( radiusStep, maxRadius ) : maxRadius;
		for( long radius = step; radius <= maxRadius; radius += step )
			steps.add( (int)radius );
		return steps;
	}

	public static List getRadiusSteps( SharedPreferences pref )
	{
		return SettingsReader.buildRadiusSteps( SettingsReader.getMaxRadius( pref ), SettingsReader.getRadiusStep( pref ) );
	}

	public static String getMode( SharedPreferences pref )
	{
		String mode = null;
		try
		{
			mode = pref.getString( "home_mode", null );
		}
		catch( ClassCastException e )
		{
		}
		return SettingsReader.normalizeMode( mode );
	}

	public static String getCacheKey( SharedPreferences pref )
	{
		// A change to any of the four parts changes the key, and each part is already normalized
		// or defaulted.
		return SettingsReader.getMode( pref )
			+ ";" + SettingsReader.getDailyLimit( pref )
			+ ";" + SettingsReader.getMaxRadius( pref )
			+ ";" + SettingsReader.getRadiusStep( pref );
	}

	public static double getDistanceCacheRadius( SharedPreferences pref )
	{
		double radius = SettingsReader.readDoubleOrDefault( pref, "request_distance_cache_radius", 150.0 );
		// A negative radius falls back to 150, while zero is kept.
		return radius >= 0 ? radius : 150.0;
	}

	public static long getDistanceTimeoutMillis( SharedPreferences pref )
	{
		double timeout = SettingsReader.readDoubleOrDefault( pref, "request_distance_timeout", 5.0 );
		// Seconds become milliseconds, so 2.5 gives 2500, and zero or a negative value uses 5
		// seconds, giving 5000.
		return Math.round( ( timeout > 0 ? timeout : 5.0 ) * 1000.0 );
	}
}
