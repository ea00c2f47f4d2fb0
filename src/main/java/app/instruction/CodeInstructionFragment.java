/*
 * Shows the lot-code step of a test's instructions. The fragment reads its test type from the
 * arguments and fills the code field with the last code stored in shared preferences. It then sets
 * the instruction text, image and input mode for that type. A per-type boolean resource picks the
 * mode: the user either types the code and presses OK, or is sent to the host activity's QR
 * scanner. Both paths end by passing the code to the activity's OnFragmentDoneListener. While the
 * view exists, a preference listener keeps the field in step with the stored code.
 */
package app.instruction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fragment.BaseFragment;
import com.github.browep.customfonts.view.FontableButton;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;
import device.protocol.TestType;
import app.navigation.OnFragmentDoneListener;

import java.util.Locale;

public class CodeInstructionFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    public static final String TAG = CodeInstructionFragment.class.getSimpleName();
    private OnFragmentDoneListener doneListener;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private EditText codeInput;
    private FontableButton editButton;
    /**
     * Set only in onCreateView; setCodeText, onClick and onFocusChange dereference it, so calling
     * them before the view is created throws a NullPointerException.
     */
    private TestType testType;

    /**
     * Stores the enum's name under "test_type"; onCreateView parses it back with valueOf, so both
     * sides must use the same key.
     */
    public static CodeInstructionFragment newInstance(TestType testType) {
        CodeInstructionFragment frag = new CodeInstructionFragment();
        Bundle args = new Bundle(1);
        args.putString("test_type", testType.name());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // activity instead of a bare cast error.
            doneListener = (OnFragmentDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.instruction_fragment, container, false);

        // A fragment built without newInstance has no "test_type" argument, and valueOf throws
        // here.
        testType = TestType.valueOf(getArguments().getString("test_type"));

        view.findViewById(R.id.rlCodeSelect).setVisibility(View.VISIBLE);
        codeInput = view.findViewById(R.id.etCode);
        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
        // The key is per type, e.g. PTS_HDL reads "strip_code_pts_hdl"; with nothing stored the
        // field starts empty.
        String previousCode = prefs.getString("strip_code_" + testType.name().toLowerCase(), "");
        codeInput.setText(previousCode);
        // A1C2 never accepts keyboard input, even when scanning is off.
        if (TestType.A1C2.equals(testType)) {
            codeInput.setInputType(InputType.TYPE_NULL);
        }
        view.findViewById(R.id.btnCodeEdit).setOnClickListener(this);
        view.findViewById(R.id.llCodeOk).setOnClickListener(this);
        view.findViewById(R.id.etCode).setOnClickListener(this);
        view.findViewById(R.id.llCodeScan).setOnClickListener(this);

        final ImageView iv = view.findViewById(R.id.ivInstruction);
        editButton = view.findViewById(R.id.btnCodeEdit);
        final int instructionImage;
        // There is no default branch, so other test types keep the layout's own text and image.
        // The tag records the drawable id so the shown image can be read back from the view.
        switch (testType) {
            case BETACHEK:
            case ACON_HB:
                // Only the hemoglobin types keep the field focusable in touch mode.
                codeInput.setFocusableInTouchMode(true);
                ((TextView) view.findViewById(R.id.tvInstruction)).setText(String.format(Locale.US, getString(R.string.hb_code_select_message_container), getString(testType.getDisplayStringRes())));
                instructionImage = R.drawable.hb_code_select_container;
                iv.setImageResource(instructionImage);
                iv.setTag(instructionImage);
                break;
            case PTS_TRIG:
            case PTS_CHOL:
            case PTS_HDL:
                codeInput.setFocusableInTouchMode(false);
                ((TextView) view.findViewById(R.id.tvInstruction)).setText(String.format(Locale.US, getString(R.string.code_select_message_container), getString(testType.getDisplayStringRes())));
                instructionImage = R.drawable.lipids_code_select_container;
                iv.setImageResource(instructionImage);
                iv.setTag(instructionImage);
                break;
            case A1C2:
                codeInput.setFocusableInTouchMode(false);
                ((TextView) view.findViewById(R.id.tvInstruction)).setText(String.format(Locale.US, getString(R.string.a1c_code_select_message_bag)));
                instructionImage = R.drawable.a1c_code_select_container;
                iv.setImageResource(instructionImage);
                iv.setTag(instructionImage);
                break;
        }

        // isQRCodeScanningEnabled gives a boolean resource id, which is looked up again each time
        // it is needed. In scan mode the select and OK rows are hidden, and focusing the field
        // opens the scanner.
        if (getActivity().getApplicationContext().getResources().getBoolean(testType.isQRCodeScanningEnabled())) {
            editButton.setText(R.string.code_select_scan);
            // ignore typed input, only accept scanned codes
            codeInput.setInputType(InputType.TYPE_NULL);
            view.findViewById(R.id.llCodeSelect).setVisibility(View.GONE);
            view.findViewById(R.id.llCodeOk).setVisibility(View.GONE);
            view.findViewById(R.id.llCodeScan).setVisibility(View.VISIBLE);
            view.findViewById(R.id.etCode).setOnFocusChangeListener(this);
        } else {
            editButton.setText(R.string.code_select_edit);
            view.findViewById(R.id.etCode).setOnClickListener(this);
            view.findViewById(R.id.llCodeScan).setVisibility(View.GONE);
        }
        // Text saved by onSaveInstanceState overrides the stored preference code.
        if (savedInstanceState != null) {
            String code = savedInstanceState.getString("etCode");
            codeInput.setText(code);
        }
        // The listener is kept in a field so onDestroyView can unregister the same instance.
        // SharedPreferences holds listeners only weakly, so this reference also keeps it alive.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener = (sharedPreferences, key) -> {
            if (key.equals("strip_code_" + testType.name().toLowerCase())) {
                codeInput.setText(prefs.getString("strip_code_" + testType.name().toLowerCase(), ""));
            }
        });
        // The exact-class check means a subclass of MainActivity does not get the title set.
        if (getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).setInstructionTitle(R.string.instruction_title_lot_control);
        }
        return view;
    }

    public void setCodeText(String code) {
        // Example: "ABC1234" becomes "234". Codes of three or fewer characters, and all other test
        // types, are left unchanged.
        switch (testType) {
            case PTS_TRIG:
            case PTS_CHOL:
            case PTS_HDL:
                // lipid codes keep only their last three characters
                if (code.length() > 3) {
                    code = code.substring(code.length() -3);
                }
                break;
        }
        codeInput.setText(code);
        // A scanned code finishes the step, as OK does for a typed one
        if (getActivity().getApplicationContext().getResources().getBoolean(testType.isQRCodeScanningEnabled())) {
            // In scan mode the step ends here with the trimmed code, without the user pressing OK.
            doneListener.onFragmentDone(TAG, code);
        }
    }

    @Override
    public void onClick(View v) {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            // The scan row is only visible in scan mode. With scanning off, the edit button breaks
            // out to the manual-entry steps after the switch.
            case R.id.btnCodeEdit:
            case R.id.llCodeScan:
                if (getActivity().getApplicationContext().getResources().getBoolean(testType.isQRCodeScanningEnabled())) {
                    ((MainActivity) getActivity()).scanQRCode(null);
                    return;
                }
                break;
            case R.id.etCode:
                // The keyboard is hidden first, so it is not left open when the scanner starts or
                // when manual entry reopens it.
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                if (getActivity().getApplicationContext().getResources().getBoolean(testType.isQRCodeScanningEnabled())) {
                    ((MainActivity) getActivity()).scanQRCode(null);
                    return;
                }
                break;
            case R.id.llCodeOk:
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                // The callback runs 100 ms after the keyboard is told to hide. It reads the
                // field's text when it runs, not at the moment of the click.
                codeInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doneListener.onFragmentDone(TAG, codeInput.getText().toString());
                    }
                }, 100);
                return;
            default:
                // Any other view returns before focusing, so only the edit button and a field
                // click in manual mode reach the keyboard code.
                return;
        }
        // manual entry: focus the field, put the cursor at the end and show the keyboard
        codeInput.requestFocus();
        codeInput.setSelection(codeInput.getText().length());
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.etCode:
                // Scan mode gives the field no typed input, so gaining focus is treated as a
                // request to scan.
                if (hasFocus && getActivity().getApplicationContext().getResources().getBoolean(testType.isQRCodeScanningEnabled())) {
                    ((MainActivity) getActivity()).scanQRCode(null);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers the listener again for the new view.
        getActivity().getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // The listener is removed before the superclass tears down the view, so a later preference
        // change cannot write into a detached field.
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "etCode", which onCreateView reads back when savedInstanceState is present.
        outState.putString("etCode", codeInput.getText().toString());
    }
}
