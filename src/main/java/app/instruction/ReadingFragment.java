/*
 * Shows the result of a finished test: a heading naming the test type, the reading in the test's
 * normal or alternative unit, and a done or next button. A host creates it through newInstance,
 * which packs the reading, test type and reading type into the argument bundle, and onCreateView
 * reads them back under the same keys. onAttach binds the host as OnFragmentDoneListener and
 * vibrates briefly. Tapping the button reports completion to that listener under TAG. The per-test
 * unit choice is read from the "Aina" shared preferences.
 */
package app.instruction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;

import device.protocol.TestType;

import fragment.BaseFragment;

import app.navigation.OnFragmentDoneListener;

import java.util.Locale;

public class ReadingFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ReadingFragment.class.getSimpleName();

    /**
     * Set in onAttach; onClick dereferences it, so clicks are only handled once the fragment is
     * attached.
     */
    private OnFragmentDoneListener listener;

    public enum ReadingType {
        WITHIN_RANGE, LOW, HIGH, ERROR
    }

    /**
     * Enums are stored by name() so that valueOf in onCreateView can restore them. The capacity
     * given to Bundle is only an initial size, so all three entries still fit.
     */
    public static ReadingFragment newInstance(float readingValue, TestType testType, ReadingType readingType) {
        ReadingFragment fragment = new ReadingFragment();

        Bundle args = new Bundle(1);
        args.putFloat("reading", readingValue);
        args.putString("test_type", testType.name());
        args.putString("reading_type", readingType.name());
        fragment.setArguments(args);

        return fragment;
    }

    public ReadingFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Vibrator vibrator;

        try {
            // A host that does not implement the listener fails here at attach time, with a
            // message naming the activity, instead of later in onClick.
            listener = (OnFragmentDoneListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentDoneListener");
        }

        // Short vibration to signal that a result is shown
        if ((vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)) != null) {
            vibrator.vibrate(150);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reading_fragment, container, false);

        Bundle bundle = getArguments();
        // The error reading code is the fallback, used only when the "reading" key is absent.
        float reading = bundle.getFloat("reading", MainActivity.ReadingError.ERROR_READING.getCode());
        // valueOf throws if the stored string names no constant, so this depends on arguments
        // built by newInstance.
        TestType testType = TestType.valueOf(getArguments().getString("test_type"));

        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
        // The key comes from the lowercased test name, so a constant named FOO reads
        // "alt_unit_foo". When the preference is unset, the default false selects the primary
        // unit.
        boolean altUnit = prefs.getBoolean("alt_unit_" + testType.name().toLowerCase(), false);

        ((TextView)rootView.findViewById(R.id.tvReadingHeading)).setText(String.format(Locale.US, getResources().getString(R.string.reading_heading), getResources().getString(testType.getDisplayStringRes())));

        TextView readingTV = rootView.findViewById(R.id.tvReading);
        ReadingType readingType = ReadingType.valueOf(getArguments().getString("reading_type"));

        String readingString;

        // WITHIN_RANGE keeps the layout's text colour. LOW and HIGH switch to the bad-reading
        // colour and wrap the formatted value in a low or high template. ERROR ignores the reading
        // and shows the error string.
        switch (readingType) {
            case WITHIN_RANGE:
                Resources res = getContext().getResources();

                if (!altUnit) {
                    readingString = String.format(Locale.US, res.getString(testType.getReadingFormatRes()), reading);
                } else {
                    // The alternative format is given the converted value, not the raw reading.
                    readingString = String.format(Locale.US, res.getString(testType.getAltReadingFormatRes()), TestType.convertReadingToAltUnit(reading, testType));
                }

                readingTV.setText(readingString);

                break;
            case LOW:
                readingTV.setTextColor(getResources().getColor(R.color.bad_reading_text));

                res = getContext().getResources();

                if (!altUnit) {
                    readingString = String.format(Locale.US, res.getString(testType.getReadingFormatRes()), reading);
                } else {
                    readingString = String.format(Locale.US, res.getString(testType.getAltReadingFormatRes()), TestType.convertReadingToAltUnit(reading, testType));
                }

                // The already formatted reading, in whichever unit was chosen, is inserted into
                // the low-reading template.
                readingString = String.format(Locale.US, getContext().getResources().getString(R.string.low_reading), readingString);
                readingTV.setText(readingString);

                break;
            case HIGH:
                readingTV.setTextColor(getResources().getColor(R.color.bad_reading_text));

                res = getContext().getResources();

                if (!altUnit) {
                    readingString = String.format(Locale.US, res.getString(testType.getReadingFormatRes()), reading);
                } else {
                    readingString = String.format(Locale.US, res.getString(testType.getAltReadingFormatRes()), TestType.convertReadingToAltUnit(reading, testType));
                }

                readingString = String.format(Locale.US, getContext().getResources().getString(R.string.high_reading), readingString);
                readingTV.setText(readingString);

                break;
            case ERROR:
                readingTV.setTextColor(getResources().getColor(R.color.bad_reading_text));
                // This is the last case, so no break is needed; each of the four ReadingType
                // constants has a case.
                readingTV.setText(MainActivity.ReadingError.ERROR_READING.getStringRes());
        }

        Button doneButton = rootView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        doneButton.setText(R.string.done_test);

        // isDetailedDisposeInstructionRequired yields a boolean resource id. When that resource is
        // true, the label becomes "next", except for the A1C_XS and A1C_SIMPLE_PIPETTE modes,
        // which keep the done label.
        if (getResources().getBoolean(testType.isDetailedDisposeInstructionRequired()) && !(testType.getTestMode().equals(TestType.TestMode.A1C_XS)) && !(testType.getTestMode().equals(TestType.TestMode.A1C_SIMPLE_PIPETTE))) {
            doneButton.setText(R.string.next_button);
        }

        // The exact class comparison means a MainActivity subclass would not get the result title.
        if (getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).setInstructionTitle(R.string.instruction_title_result);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:

                // No data is passed; the host decides the next step from TAG alone.
                listener.onFragmentDone(TAG, null);

                break;
        }
    }
}
