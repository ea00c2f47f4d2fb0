/*
 * Static helpers that read fixed build info, the package manager and secure settings; each returns
 * a plain value and turns lookup failures into a default of "" or false rather than throwing.
 */
package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();


    /**
     * Formats a fixed millisecond constant, not the current time, as day, short month and
     * four-digit year, using US month names.
     */
    public static String getBuildDate() {
        Date buildDate = new Date(1677056442402L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        return sdf.format(buildDate);
    }

    /**
     * Returns the versionName of this app's own package, or "" when the lookup throws.
     */
    public static String getAppVersion(Context c) {
        String version = "";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get app version");
        }
        return version;
    }

    /**
     * Works like getAppVersion but for any package name, so a package that is not installed yields
     * "".
     */
    public static String getPackageVersion(Context c, String packageName) {
        String version = "";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get app version");
        }
        return version;
    }

    // returns true if device has location provider enabled >= KitKat
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Any LOCATION_MODE other than OFF counts as enabled; a missing setting is caught
                // and falls through to false.
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // Before KitKat, location counts as enabled when the allowed-providers string is
            // non-empty.
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    // returns true if any of the given packages are installed on the device
    public static boolean isAnyPackageInstalled(Context context, String[] packages) {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(0);

        // Matching is by substring, so "foo" also matches an installed "com.foo.app"; an empty
        // array returns false.
        for (String packageName : packages) {
            for (ApplicationInfo pack : packs) {
                if (pack.packageName.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
