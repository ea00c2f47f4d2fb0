/*
 * Lists the kinds of test the app can run, each tying together its display, format, icon and flag
 * resource ids, a numeric id used for storage and lookup, and a mutable test mode. Static helpers
 * resolve a type from its numeric id or from an action string, pick the types whose enabled flag
 * resource is true, convert a reading with a per-type factor, and map an ordinal to a TestMode.
 * The flag fields hold boolean resource ids, not values, so callers resolve them through a
 * Context. The test mode lives on the shared enum constant, so a change made through setTestMode
 * is seen by every user of that constant.
 */
package device.protocol;

import android.content.Context;
import android.util.Log;

import com.alveren.aina.production.R;

import java.util.ArrayList;

public enum TestType {
    BETACHEK        (R.string.glucose,                  R.string.glucose_reading_format,                R.string.glucose_alt_reading_format,                R.drawable.toggle_glucose_units,    R.drawable.betachek_icon,         4, R.bool.betachek_enabled,                     R.bool.betachek_needs_dispose_screen,                   R.bool.default_qr_code_scanning_enabled),
    A1C2            (R.string.a1c,                      R.string.a1c_reading_format,                    R.string.a1c_alt_reading_format,                    R.drawable.toggle_a1c_units,        R.drawable.a1c_icon,              8, R.bool.a1c_enabled,                        R.bool.a1c_needs_dispose_screen,                  R.bool.a1c_qr_code_scanning_enabled),
    ACON_HB         (R.string.total_hb,                 R.string.total_hb_reading_format,               R.string.total_hb_alt_reading_format,               R.drawable.toggle_hb_units,         R.drawable.total_hb_icon,        12, R.bool.acon_hb_enabled,                      R.bool.hb_needs_dispose_screen,                   R.bool.hb_qr_code_scanning_enabled),
    PTS_CHOL        (R.string.total_chol,               R.string.total_chol_reading_format,             R.string.total_chol_alt_reading_format,             R.drawable.toggle_lipids_units,     R.drawable.total_chol_icon,      16, R.bool.pts_chol_enabled,                     R.bool.pts_chol_needs_dispose_screen,             R.bool.chol_qr_code_scanning_enabled),
    PTS_HDL         (R.string.hdl,                      R.string.hdl_reading_format,                    R.string.hdl_alt_reading_format,                    R.drawable.toggle_lipids_units,     R.drawable.hdl_icon,             20, R.bool.pts_hdl_enabled,                      R.bool.pts_hdl_needs_dispose_screen,              R.bool.hdl_qr_code_scanning_enabled),
    PTS_TRIG        (R.string.trig,                     R.string.trig_reading_format,                   R.string.trig_alt_reading_format,                   R.drawable.toggle_lipids_units,     R.drawable.trig_icon,            24, R.bool.pts_trig_enabled,                     R.bool.pts_trig_needs_dispose_screen,             R.bool.trig_qr_code_scanning_enabled),
    /**
     * The zero entries mean this type has no reading format or units toggle resource.
     */
    DEBUG           (R.string.debug,                    0,                                              0,                                                  0,                                  R.drawable.debug_icon,          100, R.bool.debug_test_enabled,                   R.bool.debug_needs_dispose_screen,                R.bool.default_qr_code_scanning_enabled),
    AUDIO_SETUP     (R.string.audio_setup,              R.string.audio_setup_reading_format,            R.string.audio_setup_reading_format,                0,                                  R.drawable.debug_icon,          104, R.bool.audio_setup_enabled,                  R.bool.audio_setup_needs_dispose_screen,          R.bool.default_qr_code_scanning_enabled),
    A1C_AUTOMATED_DEBUG(R.string.a1c_automated_debug,   R.string.audio_setup_reading_format,            R.string.audio_setup_reading_format,                0,                                  R.drawable.debug_icon,          108, R.bool.aina_automated_debug_test_enabled,    R.bool.a1c_automated_needs_dispose_screen,        R.bool.default_qr_code_scanning_enabled)
    ;

    /**
     * Enum described the different testing modes for A1C.
     */
    public enum TestMode {
        /**
         * Order matters: getTestModefromId matches these by ordinal, so STANDARD is 0 and
         * A1C_AUTOMATED is 3.
         */
        STANDARD,
        A1C_XS,
        A1C_SIMPLE_PIPETTE,
        A1C_AUTOMATED
    }

    private static final String TAG = TestType.class.getSimpleName();

    private int displayStringRes;
    private int readingFormatRes;
    private int altReadingFormatRes;
    private int unitsToggleButtonRes;
    private int iconDrawableRes;
    private int id;
    /**
     * These three hold ids of boolean resources; the actual flag comes from Resources.getBoolean
     * with a Context, as getEnabledTestTypes does.
     */
    private int isEnabled;
    private int isDetailedDisposeInstructionRequired;
    private int isQRCodeScanningEnabled;
    private TestMode testMode;

    TestType(int displayStringRes,
             int readingFormatRes,
             int altReadingFormatRes,
             int unitsToggleButtonRes,
             int iconDrawableRes,
             int id,
             int isEnabled,
             int isDetailedDisposeInstructionRequired,
             int isQRCodeScanningEnabled
    ) {
        this.displayStringRes = displayStringRes;
        this.readingFormatRes = readingFormatRes;
        this.altReadingFormatRes = altReadingFormatRes;
        this.unitsToggleButtonRes = unitsToggleButtonRes;
        this.iconDrawableRes = iconDrawableRes;
        this.id = id;
        this.isEnabled = isEnabled;
        this.isDetailedDisposeInstructionRequired = isDetailedDisposeInstructionRequired;
        this.isQRCodeScanningEnabled = isQRCodeScanningEnabled;

        // Every constant starts in STANDARD mode. Because enum constants are single shared
        // instances, setTestMode changes the mode for the whole process until it is set again.
        this.testMode = TestMode.STANDARD;
    }

    public static double convertReadingToAltUnit(double reading, TestType testType) {
        double convertedReading;

        // Scales the reading by a fixed factor per type; for example, a BETACHEK reading of 100
        // gives 100 × 0.0555 = 5.55. Only A1C2 also uses an offset: 6.0 gives 6.0 × 10.93 − 23.5 =
        // 42.08. DEBUG, AUDIO_SETUP and A1C_AUTOMATED_DEBUG fall to the default, which logs an
        // error and returns the reading unchanged.
        switch (testType) {
            case BETACHEK:
                convertedReading = reading * 0.0555;
                break;
            case A1C2:
                // Returns at once rather than breaking, which gives the same result as assigning
                // and falling through to the final return.
                return reading * 10.93 - 23.5;
            case ACON_HB:
                convertedReading = reading * 0.6206;
                break;
            case PTS_CHOL:
                convertedReading = reading * 0.0259;
                break;
            case PTS_TRIG:
                convertedReading = reading * 0.0113;
                break;
            case PTS_HDL:
                convertedReading = reading * 0.0259;
                break;
            default:
                convertedReading = reading;
                Log.e(TAG, "Invalid test type in convertReadingToAlternateUnit()");
                break;
        }

        return convertedReading;
    }

    /**
     * Keeps declaration order, filtering on each type's enabled flag resource as resolved through
     * the given Context's resources; the list is empty if no flag is true.
     */
    public static ArrayList<TestType> getEnabledTestTypes(Context context) {
        ArrayList<TestType> enabledTestTypes = new ArrayList<>();

        for (TestType testType : TestType.values()) {
            if (context.getResources().getBoolean(testType.isEnabled())) {
                enabledTestTypes.add(testType);
            }
        }

        return enabledTestTypes;
    }

    /**
     * Matches on TestMode ordinal, so only 0 to 3 resolve. Any other id is logged and yields
     * STANDARD; for example, 7 returns STANDARD.
     */
    public static TestMode getTestModefromId(int id) {
        for (TestMode testMode : TestMode.values()) {
            if (testMode.ordinal() == id) {
                return testMode;
            }
        }

        Log.e(TAG, "Invalid TestMode ID, defaulting to first test mode");
        return TestMode.values()[0];
    }

    /**
     * Get the TestType that is associated with the passed action, or null if no type is associated with the action.
     *
     * @param actionName The action to get the test type for.
     * @return The matching TestType, or null if no match was found.
     */
    public static TestType getTestTypeForAction(String actionName, Context context) {
        // Each branch compares against an action string resource in order, and the first match
        // wins. actionName must be non-null since equals is called on it. A1C_AUTOMATED_DEBUG has
        // no action here, so it is never returned.
        if (actionName.equals(context.getResources().getString(R.string.action_glucose))) {
            return TestType.BETACHEK;
        } else if (actionName.equals(context.getResources().getString(R.string.action_a1c))) {
            return TestType.A1C2;
        } else if (actionName.equals(context.getResources().getString(R.string.action_total_hb))) {
            return TestType.ACON_HB;
        } else if (actionName.equals(context.getResources().getString(R.string.action_total_chol))) {
            return TestType.PTS_CHOL;
        } else if (actionName.equals(context.getResources().getString(R.string.action_hdl))) {
            return TestType.PTS_HDL;
        } else if (actionName.equals(context.getResources().getString(R.string.action_trig))) {
            return TestType.PTS_TRIG;
        } else if (actionName.equals(context.getResources().getString(R.string.action_debug))) {
            return TestType.DEBUG;
        } else if (actionName.equals(context.getResources().getString(R.string.action_audio_setup))) {
            return TestType.AUDIO_SETUP;
        } else {
            return null;
        }
    }

    /**
     * Scans for an exact id match; for example, 16 gives PTS_CHOL. An unknown id such as 28 is
     * logged and yields the last constant, A1C_AUTOMATED_DEBUG, so adding a constant at the end
     * changes this fallback.
     */
    public static TestType getTestTypefromId(int id) {
        for (TestType testType : TestType.values()) {
            if (testType.getId() == id) {
                return testType;
            }
        }

        Log.e(TAG, "Invalid TestType ID, defaulting to last test type");
        return TestType.values()[TestType.values().length - 1];
    }

    public int getAltReadingFormatRes() {
        return altReadingFormatRes;
    }

    public int getDisplayStringRes() {
        return displayStringRes;
    }

    public int getIconDrawableRes() {
        return iconDrawableRes;
    }

    public int getId() {
        return id;
    }

    public int getReadingFormatRes() {
        return readingFormatRes;
    }

    public TestMode getTestMode() {
        return testMode;
    }

    public int getUnitsToggleButtonRes() {
        return unitsToggleButtonRes;
    }

    public int isDetailedDisposeInstructionRequired() {
        return isDetailedDisposeInstructionRequired;
    }

    /**
     * Returns a resource id, not a boolean; pass it to Resources.getBoolean.
     */
    public int isEnabled() {
        return isEnabled;
    }

    public int isQRCodeScanningEnabled() {
        return isQRCodeScanningEnabled;
    }

    /**
     * Mutates the shared constant, so the new mode applies wherever this TestType is used, not
     * just for the caller.
     */
    public void setTestMode(TestMode testMode) {
        this.testMode = testMode;
    }
}
