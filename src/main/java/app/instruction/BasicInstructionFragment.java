/*
 * Shows one instruction step chosen by an InstructionType constant, which supplies the image, the
 * instruction text and the title as resource ids. newInstance stores the constant in the
 * arguments, and onCreateView reads it back and fills the layout. The optional code row appears
 * only if setCodeEnabled or setCodeState ran before the view was built. showWarning later fills a
 * banner on the live view from a WarningType constant, and taps on the code row or on some
 * warnings are handed to the host activity.
 */
package app.instruction;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alveren.aina.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alveren.aina.production.R;

import fragment.BaseFragment;

/**
 * Shows one instruction step (image, text, and a title on the host) plus an optional
 * code-selection row and a warning banner that showWarning fills in later.
 */
public class BasicInstructionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The simple class name, exposed as a public string for callers that need one for this
     * fragment.
     */
    public static final String TAG = BasicInstructionFragment.class.getSimpleName();
    /**
     * Starts false, so a fragment that no setter touched hides the whole code-select block.
     */
    private boolean codeEnabled = false;
    /**
     * Text put into the code field when the row is shown; setCodeEnabled resets it to the empty
     * string.
     */
    private String code = "";
    /**
     * Assigned from the arguments in onCreateView and not before, so it is null until the first
     * view is built.
     */
    private InstructionType instruction;

    /**
     * Build the fragment through this factory, because onCreateView reads the instruction only
     * from the arguments and a fragment without arguments fails there. The arguments are restored
     * with the fragment when it is recreated, whereas codeEnabled and code are plain fields that
     * return to their defaults.
     */
    public static BasicInstructionFragment newInstance(InstructionType instruction) {
        BasicInstructionFragment fragment = new BasicInstructionFragment();

        // The capacity is a hint; one entry is stored.
        Bundle args = new Bundle(1);
        args.putSerializable(InstructionType.KEY, instruction);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment host adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.instruction_fragment, container, false);

        // Read back under the same key newInstance used. If the entry is missing, instruction is
        // null and the first getImageRes call throws NullPointerException.
        instruction = (InstructionType)getArguments().getSerializable(InstructionType.KEY);

        // The same image view is looked up again by id when the tag is set below.
        ImageView imageIcon = rootView.findViewById(R.id.ivInstruction);

        // Glide loads the drawable asynchronously and ties the request to this fragment's
        // lifecycle, so the image may appear after onCreateView returns; SOURCE caching stores
        // only the unprocessed source data.
        Glide
                .with(this)
                .load(instruction.getImageRes())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageIcon);
        // The tag records the drawable id the image was loaded from. showWarning tags the warning
        // image the same way.
        rootView.findViewById(R.id.ivInstruction).setTag(instruction.getImageRes());
        ((TextView) rootView.findViewById(R.id.tvInstruction)).setText(instruction.getInstructionTextRes());

        // The code-confirmation row starts hidden every time the view is built.
        rootView.findViewById(R.id.llCodeOk).setVisibility(View.GONE);

        // Exact class match, so a subclass of MainActivity does not get the title set.
        if (getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).setInstructionTitle(instruction.getInstructionTitleRes());
        }

        // codeEnabled and code are only read here, when the view is built. setCodeEnabled and
        // setCodeState must run before this point, because later calls do not change a view that
        // already exists.
        if (codeEnabled) {
            EditText codeInput = rootView.findViewById(R.id.etCode);

            // Inside the code block the select row is made visible and the scan row hidden,
            // whatever the layout sets for them.
            rootView.findViewById(R.id.llCodeSelect).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llCodeScan).setVisibility(View.GONE);
            // Shows the code from setCodeState, or the empty string left by setCodeEnabled; a null
            // code shows as empty text.
            codeInput.setText(code);

            // A tap on the field itself goes to onClick, just like a tap on the edit button.
            rootView.findViewById(R.id.btnCodeEdit).setOnClickListener(this);
            codeInput.setOnClickListener(this);
        } else {
            // With code entry off, the whole code-select block is hidden, not just its inner rows.
            rootView.findViewById(R.id.rlCodeSelect).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Does nothing when getView() returns null. The warning is not kept for a later view.
     */
    public void showWarning(WarningType warningType) {
        View rootView = getView();

        if (rootView != null) {
            ImageView imageWarning = rootView.findViewById(R.id.ivInstructionWarning);
            // Set directly rather than through Glide, so the warning image is in place as soon as
            // this call returns.
            imageWarning.setImageResource(warningType.getImageRes());
            rootView.findViewById(R.id.ivInstructionWarning).setTag(warningType.getImageRes());
            ((TextView) rootView.findViewById(R.id.tvInstructionWarning)).setText(warningType.getWarningTextRes());

            // The banner is shown and its click listener replaced on every call, so the most
            // recent warning decides what a tap does. The null passed for other warning types
            // removes any listener left by an earlier warning.
            View warning = rootView.findViewById(R.id.llInstructionWarning);

            warning.setVisibility(View.VISIBLE);
            // Only the packet timeout and low volume warnings react to a tap
            warning.setOnClickListener(warningType == WarningType.WARNING_PACKET_TIMEOUT ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is read at tap time, since the fragment may have been detached
                    // after the banner was shown, and getActivity() then returns null.
                    Activity context = getActivity();

                    // The instanceof test is false for null, so the null check only makes that
                    // explicit. The Pair carries an error key and -1.0.
                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).updateUI2(new Pair<>("ERROR_WARNING_PACKET_TIMEOUT", -1.0));
                    }
                }
            } : (warningType == WarningType.WARNING_LOW_VOLUME ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard as the packet-timeout listener; only the error key sent to
                    // updateUI2 differs.
                    Activity context = getActivity();

                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).updateUI2(new Pair<>("ERROR_WARNING_LOW_VOLUME", -1.0));
                    }
                }
            } : null));
        }
    }

    /**
     * Clears any previously entered code, unlike setCodeState.
     */
    public void setCodeEnabled(boolean enabled) {
        // Called after setCodeState, this discards the code that call supplied.
        codeEnabled = enabled;
        code = "";
    }

    /**
     * Keeps code exactly as given; it reaches the field only when the next view is built.
     */
    public void setCodeState(boolean enabled, String code) {
        this.codeEnabled = enabled;
        this.code = code;
    }

    /**
     * Listeners are attached only when codeEnabled is true. The unchecked cast assumes the host is
     * a MainActivity, unlike the guarded casts in showWarning.
     */
    @Override
    public void onClick(View v) {
        // Both ids open the same code selection on the host; any other id does nothing.
        int buttonId = v.getId();
        switch (buttonId) {
            case R.id.btnCodeEdit:
            case R.id.etCode:
                ((MainActivity)getActivity()).startCodeSelect();
                break;
        }
    }

    /**
     * Values travel in a Bundle as Serializable, and Java serializes enum constants by name.
     * Renaming a constant breaks any Bundle that still holds the old name.
     */
    public enum InstructionType {
        /**
         * Each constant gives image, instruction text and title, in that order. Many constants
         * share the same resources and differ only in name, so the constant picked decides nothing
         * beyond these three ids.
         */
        BETACHEK_CONNECT_DEVICE(R.drawable.betachek_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        A1C2_CONNECT_DEVICE(R.drawable.a1c_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        ACON_HB_CONNECT_DEVICE(R.drawable.acon_hb_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        PTS_CHOL_CONNECT_DEVICE(R.drawable.pts_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        PTS_HDL_CONNECT_DEVICE(R.drawable.pts_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        PTS_TRIG_CONNECT_DEVICE(R.drawable.pts_plug_in_device, R.string.plug_in_device, R.string.instruction_title_lot_control),
        /**
         * The audio setup steps reuse the images of another device's steps but carry their own
         * title.
         */
        AUDIO_SETUP_CONNECT_DEVICE(R.drawable.betachek_plug_in_device, R.string.plug_in_device, R.string.instruction_title_audio_setup),
        BETACHEK_INSERT_STRIP_FRESH(R.drawable.betachek_insert_strip, R.string.insert_strip_fresh, R.string.instruction_title_lot_control),
        BETACHEK_INSERT_STRIP(R.drawable.betachek_insert_strip, R.string.insert_strip, R.string.instruction_title_read),
        A1C2_INSERT_STRIP_FRESH(R.drawable.a1c_insert_strip, R.string.a1c_insert_strip_fresh, R.string.instruction_title_lot_control),
        A1C2_INSERT_STRIP(R.drawable.a1c_insert_strip, R.string.a1c_insert_strip, R.string.instruction_title_dispense_read),
        A1C2_AUTOMATED_INSERT_STRIP(R.drawable.a1c_insert_strip, R.string.a1c_automated_insert_strip, R.string.instruction_title_read),
        A1C2_AUTOMATED_CONNECTING_AINA2(R.drawable.a1c_automated_connecting_aina2, R.string.a1c_automated_connecting_aina2, R.string.instruction_title_connecting_aina2),
        ACON_HB_INSERT_STRIP_FRESH(R.drawable.acon_hb_insert_strip, R.string.insert_strip_fresh, R.string.instruction_title_lot_control),
        ACON_HB_INSERT_STRIP(R.drawable.acon_hb_insert_strip, R.string.insert_strip, R.string.instruction_title_read),
        AUDIO_SETUP_INSERT_STRIP_FRESH(R.drawable.betachek_insert_strip, R.string.audio_setup_insert_strip_fresh, R.string.instruction_title_audio_setup),
        PTS_CHOL_INSERT_STRIP_FRESH(R.drawable.pts_chol_insert_strip, R.string.insert_strip, R.string.instruction_title_lot_control),
        PTS_HDL_INSERT_STRIP_FRESH(R.drawable.pts_hdl_insert_strip, R.string.insert_strip, R.string.instruction_title_lot_control),
        PTS_TRIG_INSERT_STRIP_FRESH(R.drawable.pts_trig_insert_strip, R.string.insert_strip, R.string.instruction_title_lot_control),
        AUDIO_SETUP_INSERT_STRIP(R.drawable.betachek_insert_strip, R.string.insert_strip, R.string.instruction_title_audio_setup),
        BETACHEK_APPLY_SAMPLE(R.drawable.betachek_apply_sample, R.string.apply_sample, R.string.instruction_title_apply_sample),
        ACON_HB_APPLY_SAMPLE(R.drawable.acon_hb_apply_sample, R.string.acon_hb_apply_sample, R.string.instruction_title_apply_sample),
        PTS_CHOL_APPLY_SAMPLE(R.drawable.pts_chol_apply_sample, R.string.pts_lipids_apply_sample, R.string.instruction_title_apply_sample),
        PTS_HDL_APPLY_SAMPLE(R.drawable.pts_hdl_apply_sample, R.string.pts_lipids_apply_sample, R.string.instruction_title_apply_sample),
        PTS_TRIG_APPLY_SAMPLE(R.drawable.pts_trig_apply_sample, R.string.pts_lipids_apply_sample, R.string.instruction_title_apply_sample),
        /**
         * This analyzing step keeps the lot-control title, while the sample-analyzing steps below
         * use the read title.
         */
        A1C_ANALYZING_STRIP(R.drawable.analyzing_strip, R.string.a1c_analyzing_strip, R.string.instruction_title_lot_control),
        ANALYZING_AUDIO(R.drawable.analyzing_audio, R.string.analyzing_audio, R.string.instruction_title_audio_setup),
        BETACHEK_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.analyzing_sample, R.string.instruction_title_read),
        A1C2_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.analyzing_sample, R.string.instruction_title_read),
        ACON_HB_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.analyzing_sample, R.string.instruction_title_read),
        PTS_CHOL_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.lipids_analyzing_sample, R.string.instruction_title_read),
        PTS_HDL_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.lipids_analyzing_sample, R.string.instruction_title_read),
        PTS_TRIG_ANALYZING_SAMPLE(R.drawable.analyzing_sample, R.string.lipids_analyzing_sample, R.string.instruction_title_read);

        /**
         * Not declared final, but only the constructors assign them, so each constant's values
         * stay fixed.
         */
        private int imageRes;
        private int instructionTextRes;
        private int instructionTitleRes;

        /**
         * The single key used both to store a constant in the fragment arguments and to read it
         * back.
         */
        public static final String KEY = "instruction";

        /**
         * Constants built with this constructor get the blank title.
         */
        private InstructionType(int imageRes, int instructionTextRes) {
            this.instructionTextRes = instructionTextRes;
            this.imageRes = imageRes;
            this.instructionTitleRes = R.string.instruction_title_blank;
        }

        private InstructionType(int imageRes, int instructionTextRes, int instructionTitleRes) {
            this.instructionTextRes = instructionTextRes;
            this.imageRes = imageRes;
            this.instructionTitleRes = instructionTitleRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getInstructionTextRes() {
            return instructionTextRes;
        }

        public int getInstructionTitleRes() {
            return instructionTitleRes;
        }
    }

    /**
     * Image and message resources that showWarning puts into the banner; several warnings share an
     * image and differ only in text.
     */
    public enum WarningType {
        WARNING_PACKET_TIMEOUT(R.drawable.warning_strip, R.string.warning_packet_timeout),
        WARNING_LOW_VOLUME(R.drawable.warning_volume, R.string.warning_low_volume),
        WARNING_BATTERY_LOW(R.drawable.warning_battery, R.string.warning_battery_low),
        WARNING_TEMPERATURE_LOW(R.drawable.warning_temperature, R.string.warning_temperature_low),
        WARNING_TEMPERATURE_HIGH(R.drawable.warning_temperature, R.string.warning_temperature_high),
        WARNING_OUT_OF_RANGE(R.drawable.warning_strip, R.string.warning_out_of_range),
        WARNING_CONFIG_EXPIRED_ABSOLUTE(R.drawable.warning_strip, R.string.warning_config_expired),
        WARNING_A1C_AUTOMATED_DISCONNECTED(R.drawable.warning_ble, R.string.warning_a1c_automated_disconnected),
        WARNING_A1C_AUTOMATED_DROP_SAMPLE_REAGENT_TIMEOUT(R.drawable.warning_sample, R.string.warning_a1c_automated_drop_sample_reagent_timeout),
        WARNING_A1C_XS_INSERT_STRIP_TIMEOUT(R.drawable.warning_strip, R.string.dialog_warning_a1c_xs_insert_strip_timeout),
        WARNING_A1C_AUTOMATED_BATTERY_LOW(R.drawable.warning_battery, R.string.warning_a1c_automated_battery_low);

        private int imageRes;
        private int warningTextRes;

        /**
         * Argument order is image first, then text, matching every constant above.
         */
        private WarningType(int imageRes, int warningTextRes) {
            this.imageRes = imageRes;
            this.warningTextRes = warningTextRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getWarningTextRes() {
            return warningTextRes;
        }
    }
}
