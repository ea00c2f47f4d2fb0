/*
 * Displays one two-part instruction step picked by InstructionStep: two images loaded through
 * Glide, two texts, and a screen title pushed to MainActivity. newInstance stores the step in the
 * arguments, onAttach reads it back and takes the host as listener, and onCreateView binds the
 * views and starts two countdown timers from the step's warning and error seconds. A finished
 * timer sends a timeout status through MainActivity.updateUI2, the same path the services'
 * statuses take, and onDestroyView cancels both timers. The host calls showWarning to reveal the
 * warning banner on the view that is shown now.
 */
package app.instruction;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.browep.customfonts.view.FontableTextView;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import fragment.BaseFragment;
import app.navigation.OnFragmentDoneListener;

/**
 * Shows two stacked instruction images with their texts, sets the screen title, and starts a
 * warning timer and an error timer that report a strip-insert timeout to the host.
 */
public class StackedInstructionFragment extends BaseFragment {

    /**
     * Set in onAttach from the host activity, which must implement the interface.
     */
    private OnFragmentDoneListener listener;
    private InstructionStep instruction;
    public static final String TAG = StackedInstructionFragment.class.getSimpleName();
    /**
     * Created in onCreateView and cleared by cancelTimers, so null means no warning timer is
     * running.
     */
    private CountDownTimer warningTimer;
    /**
     * This value is only compared with -1 to decide whether the warning timer starts. The timer's
     * length comes from the step, not from this number.
     */
    private int warningThreshold = 30;
    private CountDownTimer errorTimer;
    /**
     * Like warningThreshold, this only gates the error timer against -1. The error delay itself
     * comes from the step.
     */
    private int errorThreshold = 50;

    /**
     * The step goes into the arguments bundle under "instruction" so it is kept when the fragment
     * is recreated; onAttach reads it back with the same key.
     */
    public static BaseFragment newInstance(InstructionStep instruction) {
        BaseFragment frag = new StackedInstructionFragment();

        // The capacity is 1 because the bundle holds only the step.
        Bundle args = new Bundle(1);
        args.putSerializable("instruction", instruction);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here, and the cast error is
            // rethrown with a message naming the host.
            listener = (OnFragmentDoneListener) context;
            Bundle args = getArguments();
            // This must be set before onCreateView runs, because every view binding below reads
            // from this step.
            instruction = (InstructionStep) args.getSerializable("instruction");
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        View instructionView;
        // With attachToRoot false, the fragment manager adds the returned view to the container
        // itself.
        instructionView = inflater.inflate(R.layout.stacked_instruction_fragment, container, false);
        // bind to the widgets
        ImageView imageInstruction1 = instructionView.findViewById(R.id.ivInstruction1);
        // The load source is the step's drawable resource id. DiskCacheStrategy.SOURCE keeps the
        // undecoded source in Glide's disk cache, so the image is not decoded from scratch when
        // the screen comes back.
        Glide.with(this).load(instruction.getImageResource1()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageInstruction1);
        ImageView imageInstruction2 = instructionView.findViewById(R.id.ivInstruction2);
        Glide.with(this).load(instruction.getImageResource2()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageInstruction2);

        FontableTextView tvInstruction1 = instructionView.findViewById(R.id.tvInstruction1);
        // An int passed to setText is read as a string resource id, so the step must hold string
        // ids here, not plain numbers.
        tvInstruction1.setText(instruction.getInstructionTextRes1());

        FontableTextView tvInstruction2 = instructionView.findViewById(R.id.tvInstruction2);
        tvInstruction2.setText(instruction.getInstructionTextRes2());


        // Start the timers
        if (warningThreshold > -1) {
            // Converts seconds to milliseconds, e.g. 55 s becomes 55000 ms. The int product
            // overflows above about 2.1 million seconds. The once-a-second ticks do nothing, so
            // only onFinish has an effect.
            warningTimer = new CountDownTimer(instruction.getWarningTimeoutInSec() * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // This compares the exact class, so a subclass of MainActivity gets no timeout
                    // report.
                    if (getActivity().getClass() == MainActivity.class) {
                        ((MainActivity) getActivity()).updateUI2(Pair.create("WARNING_A1C_XS_INSERT_STRIP_TIMEOUT", -1.0));
                    }
                }
            }.start();
        }

        if (errorThreshold > -1) {
            // Both steps use 85 s here against 55 s for the warning, so the error report comes 30
            // s after the warning.
            errorTimer = new CountDownTimer(instruction.getErrorTimeoutInSec() * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (getActivity().getClass() == MainActivity.class) {
                        ((MainActivity) getActivity()).updateUI2(Pair.create("ERROR_A1C_XS_INSERT_STRIP_TIMEOUT", -1.0));
                    }
                }
            }.start();
        }


        // Set the instruction title
        if (getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).setInstructionTitle(instruction.getInstructionTitleRes());
        }

        return instructionView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view is torn down keeps the finish callbacks from reporting a
        // timeout once this screen is gone.
        cancelTimers();
        super.onDestroyView();
    }

    /**
     * This is called from onDestroyView and handles either timer being absent, for example when
     * its threshold gate skipped it.
     */
    private void cancelTimers() {
        if (warningTimer != null) {
            warningTimer.cancel();
            // Clearing the fields makes a repeated call a no-op.
            warningTimer = null;
        }

        if (errorTimer != null) {
            errorTimer.cancel();
            errorTimer = null;
        }
    }

    /**
     * Does nothing when there is no view, either before onCreateView or after onDestroyView.
     */
    public void showWarning(BasicInstructionFragment.WarningType instructionWarning) {
        View v = getView();
        if (v != null) {
            ImageView iv = v.findViewById(R.id.ivInstructionWarning);
            // getImageRes is used both as the drawable to show and as the tag stored below, so the
            // two always match.
            iv.setImageResource(instructionWarning.getImageRes());
            // Storing the drawable id as the tag lets other code read back which warning image is
            // showing.
            iv.setTag(instructionWarning.getImageRes());
            TextView tv = v.findViewById(R.id.tvInstructionWarning);
            tv.setText(instructionWarning.getWarningTextRes());
            View llWarning = v.findViewById(R.id.llInstructionWarning);
            // Nothing in this class hides the banner again, so it stays visible until the view is
            // destroyed.
            llWarning.setVisibility(View.VISIBLE);
            // Removes any click handler set earlier on the banner.
            llWarning.setOnClickListener(null);
        }
    }

    /**
     * Both steps use a 55 s warning timeout and an 85 s error timeout.
     */
    public enum InstructionStep {
        /**
         * The four resources are given in display order: top image, top text, bottom image, bottom
         * text.
         */
        A1C_XS_APPLY_MIX_R2_INSERT_STRIP(
                R.drawable.a1c_xs_apply_mix_to_strip,
                R.string.a1c_xs_apply_mix_to_strip,
                R.drawable.a1c_xs_apply_r2_to_strip,
                R.string.a1c_xs_apply_r2_to_strip,
                R.string.instruction_title_dispense_read,
                55,
                85),

        /**
         * The bottom image is the same drawable as in the XS step. Only the top image and both
         * texts differ.
         */
        A1C_SIMPLE_PIPETTE_APPLY_MIX_R2_INSERT_STRIP(
                R.drawable.a1c_simple_pipette_apply_mix_to_strip,
                R.string.a1c_simple_pipette_apply_mix_to_strip,
                R.drawable.a1c_xs_apply_r2_to_strip,
                R.string.a1c_simple_pipette_apply_r2_to_strip,
                R.string.instruction_title_dispense_read,
                55,
                85);

        /**
         * Every field is a resource id or a count of seconds, fixed per constant and only read
         * through the getters.
         */
        private int instructionTextRes1;
        private int instructionTextRes2;
        private int imageResource1;
        private int imageResource2;
        private int warningTimeoutInSec;
        private int errorTimeoutInSec;
        private int instructionTitleRes;

        /**
         * Arguments come in display pairs (image, text, image, text), then title, warning seconds
         * and error seconds. This order differs from the field order.
         */
        InstructionStep(int imageResource1,
                        int instructionTextRes1,
                        int imageResource2,
                        int instructionTextRes2,
                        int instructionTitleRes,
                        int warningTimeoutInSec,
                        int errorTimeoutInSec
        ) {
            this.instructionTextRes1 = instructionTextRes1;
            this.imageResource1 = imageResource1;
            this.instructionTextRes2 = instructionTextRes2;
            this.imageResource2 = imageResource2;
            this.warningTimeoutInSec = warningTimeoutInSec;
            this.errorTimeoutInSec = errorTimeoutInSec;
            this.instructionTitleRes = instructionTitleRes;
        }

        public int getErrorTimeoutInSec() {
            return errorTimeoutInSec;
        }

        public int getImageResource1() {
            return imageResource1;
        }

        public int getImageResource2() {
            return imageResource2;
        }

        public int getInstructionTextRes1() {
            return instructionTextRes1;
        }

        public int getInstructionTextRes2() {
            return instructionTextRes2;
        }

        public int getInstructionTitleRes() {
            return instructionTitleRes;
        }

        public int getWarningTimeoutInSec() {
            return warningTimeoutInSec;
        }
    }
}
