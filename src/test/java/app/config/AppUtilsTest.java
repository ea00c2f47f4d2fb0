/*
 * Checks the AppUtils helpers against Robolectric's shadowed system. Version names come from the
 * shadow package manager, and install adds packages to it. The build date is formatted in whatever
 * zone is the JVM default. Location state follows the secure LOCATION_MODE setting, and package
 * presence is matched by substring over installed names. Each test writes the state it reads, and
 * the time-zone test puts the global default back itself.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * The Robolectric application; the tests write into its shadow package manager and settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a package that carries only a name and a version name, the two fields the version
     * and presence checks depend on.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void versionsComeFromThePackageManager() {
        // No install comes first, so this version belongs to the package the test itself runs as.
        assertEquals("2.8", AppUtils.getAppVersion(context));
        install("com.other.app", "4.1");
        assertEquals("4.1", AppUtils.getPackageVersion(context, "com.other.app"));
        // A package that isn't installed gives an empty string rather than an exception.
        assertEquals("", AppUtils.getPackageVersion(context, "com.not.installed"));
    }

    @Test
    public void buildDateIsFormattedInTheDefaultTimeZone() {
        // TimeZone.setDefault is JVM-wide, so the previous zone is saved and restored in finally,
        // even when an assertion fails.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("22 Feb 2023", AppUtils.getBuildDate());
            // Going from UTC to GMT-12 moves the formatted day back by one, which only happens if
            // the build instant falls before noon UTC. This shows getBuildDate formats a fixed
            // instant in the current default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            assertEquals("21 Feb 2023", AppUtils.getBuildDate());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void locationFollowsLocationMode() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(AppUtils.isLocationEnabled(context));
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(AppUtils.isLocationEnabled(context));
        // a missing setting counts as off
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_MODE, null);
        assertFalse(AppUtils.isLocationEnabled(context));
    }

    @Test
    public void anyPackageInstalledMatchesSubstrings() {
        install("com.example.beta", "1");
        // The entry "com.example" matches the installed "com.example.beta", so an entry counts
        // when it is contained in an installed name. A non-matching first entry doesn't stop the
        // search.
        assertTrue(AppUtils.isAnyPackageInstalled(context, new String[]{"org.none", "com.example"}));
        // The reverse doesn't match: a longer name that only shares a prefix with an installed
        // package is not found.
        assertFalse(AppUtils.isAnyPackageInstalled(context, new String[]{"com.example.gamma"}));
        // An empty list matches nothing.
        assertFalse(AppUtils.isAnyPackageInstalled(context, new String[0]));
    }
}
