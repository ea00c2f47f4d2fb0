/*
 * Lets the user view and change device calibration parameters before moving on. The spinner lists
 * every CalibrationParameter. Picking one stores it in selectedParameter and asks the host,
 * through onCommand, for its value with GET_PARAMETER_VALUE. showSavedValue puts a value into the
 * text field and enables Save. Save sends SET_PARAMETER_VALUE for selectedParameter with the typed
 * integer, then disables itself until the next showSavedValue. Skip ends the step through the
 * host's onFragmentDone.
 */
package app.instruction;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.browep.customfonts.view.FontableButton;
import com.github.browep.customfonts.view.FontableEditText;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;

import app.navigation.OnFragmentDoneListener;
import device.protocol.DeviceCommand;
import device.protocol.DeviceCommand.CalibrationParameter;
import fragment.BaseFragment;

public class SetParameterFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SetParameterFragment.class.getSimpleName();
    private OnFragmentDoneListener listener;
    private Spinner parameterSpinner;
    private FontableEditText parameterValueEdit;
    private FontableButton saveButton;
    private FontableButton skipButton;
    private CalibrationParameter selectedParameter;
    /**
     * The same array the adapter shows, so a spinner position indexes it directly.
     */
    private CalibrationParameter[] parameters;

    public static BaseFragment newInstance() {
        return new SetParameterFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnFragmentDoneListener fails this cast, and the catch
            // rethrows with the activity's name.
            listener = (OnFragmentDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.a1c_automated_set_parameters_fragment, container, false);
        parameterSpinner = view.findViewById(R.id.spParameters);
        parameterValueEdit = view.findViewById(R.id.etParameterValue);
        skipButton = view.findViewById(R.id.btnSkip);
        saveButton = view.findViewById(R.id.btnSave);

        // values() returns the constants in declaration order, which is also the order the spinner
        // lists them.
        parameters = DeviceCommand.CalibrationParameter.values();
        ArrayAdapter<CalibrationParameter> adapter =
                new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.aina_spinner_item, SetParameterFragment.this.parameters);
        parameterSpinner.setAdapter(adapter);

        parameterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection replaces the saved target and sends a new GET_PARAMETER_VALUE for
                // that id under "parameter_id".
                selectedParameter = parameters[position];
                DeviceCommand deviceCommand = new DeviceCommand(DeviceCommand.CommandCode.GET_PARAMETER_VALUE);
                Bundle extras = new Bundle(1);
                extras.putSerializable("parameter_id", selectedParameter.getId());
                listener.onCommand(deviceCommand, extras);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Gives Save a parameter before any selection event; the next onItemSelected overwrites it
        // with the spinner's choice.
        selectedParameter = DeviceCommand.CalibrationParameter.M1_TRAY_SHAKING_SPEED;

        saveButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        return view;
    }

    /**
     * Shows the value as decimal text and re-enables Save, which the last save disabled.
     */
    public void showSavedValue(int value) {
        saveButton.setEnabled(true);
        parameterValueEdit.setText(String.valueOf(value));
    }

    @Override
    public void onClick(View v) {
        // Only Skip uses this cast: it reports through MainActivity rather than through listener.
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.btnSave: {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                DeviceCommand deviceCommand = new DeviceCommand(DeviceCommand.CommandCode.SET_PARAMETER_VALUE);
                Bundle params = new Bundle(2);
                params.putSerializable("parameter_id", selectedParameter.getId());
                // The text is sent as an Integer under "parameter_value"; a field that holds no
                // integer text is not sent.
                try {
                    params.putSerializable("parameter_value", Integer.parseInt(parameterValueEdit.getText().toString()));
                } catch (NumberFormatException e) {
                    // Leaving the switch here skips sending the command, hiding the keyboard, the
                    // toast and disabling Save, so Save stays enabled. Text such as "12a" or an
                    // empty field ends here.
                    break;
                }
                listener.onCommand(deviceCommand, params);
                // Hides the soft keyboard from the value field once the command has gone to the
                // listener.
                imm.hideSoftInputFromWindow(parameterValueEdit.getWindowToken(), 0);
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.a1c_automated_parameter_saved), Toast.LENGTH_SHORT).show();
                // Save stays off until showSavedValue turns it on again.
                saveButton.setEnabled(false);
                break;
            }
            case R.id.btnSkip: {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.a1c_automated_calibration_success_message), Toast.LENGTH_SHORT).show();
                // Ends the step with this TAG and an empty string as data.
                activity.onFragmentDone(TAG, "");
                break;
            }
            default:
                break;
        }
    }

}
