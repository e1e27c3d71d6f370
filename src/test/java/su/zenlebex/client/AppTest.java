/*
 * Checks App's one-time migrations on Robolectric's application. migratePreferences copies the old
 * default preference file into App.getDefaultPreferences, and migrateSoundSettings rewrites one
 * sound URI under a lastMigration counter. Each test runs its migration twice to show that the
 * second run changes nothing.
 */
package su.zenlebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void migrationCopiesOnlyBooleansAndStringsOnce() {
		App app = (App) RuntimeEnvironment.getApplication();
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(app);
		// clear() leaves only a boolean, a string and an int in the old file, one of each kind
		// that the copy must either keep or skip.
		old.edit().clear().putBoolean("keepKeyguardOff", false).putString("login", "driver7")
				.putInt("gps_interval", 10).commit();
		SharedPreferences named = App.getDefaultPreferences();
		// This key exists only in the new file and is gone after migration, so the copy replaces
		// the new file's contents rather than merging into them.
		named.edit().putString("stale", "x").commit();

		app.migratePreferences();

		assertEquals("driver7", named.getString("login", null));
		assertFalse(named.getBoolean("keepKeyguardOff", true));
		assertFalse(named.contains("gps_interval"));
		assertFalse(named.contains("stale"));
		// The "migrated" flag is written to the old file, and it is what stops a second copy.
		assertTrue(old.getBoolean("migrated", false));

		// once migrated, later changes to the old file are not copied again
		old.edit().putString("login", "other").commit();
		app.migratePreferences();
		assertEquals("driver7", named.getString("login", null));
	}

	@Test
	public void soundMigrationRewritesSystemNotificationUri() {
		App app = (App) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = App.getDefaultPreferences();
		prefs.edit().putInt("lastMigration", 0)
				.putString("orderSound", "content://settings/system/notification_sound")
				.putString("foSound", "content://media/ring/5").commit();

		app.migrateSoundSettings(prefs);

		// Only the system notification URI maps to "default"; a media URI like foSound's passes
		// through unchanged.
		assertEquals("default", prefs.getString("orderSound", null));
		assertEquals("content://media/ring/5", prefs.getString("foSound", null));
		assertEquals(1, prefs.getInt("lastMigration", 0));

		// the step runs only while lastMigration is below 1
		prefs.edit().putString("orderSound", "content://settings/system/notification_sound").commit();
		app.migrateSoundSettings(prefs);
		assertEquals("content://settings/system/notification_sound", prefs.getString("orderSound", null));
	}
}
