/*
 * Shows one step of a guided test: an image, text and title from an Instruction constant, plus
 * either a button or a countdown that ends the step. The constant travels in the fragment
 * arguments. onCreateView builds the view and picks the button or countdown path from the
 * constant's button text and wait time. It may also start warning and error timers that report to
 * a MainActivity host. Every path that ends the step first cancels all three timers through
 * cancelTimers and then calls the listener's onFragmentDone with TAG, and onDestroyView cancels
 * them as well, so no timer outlives the view.
 */
package app.instruction;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alveren.aina.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alveren.aina.production.R;

import java.util.Locale;

import app.navigation.OnFragmentDoneListener;

public class InstructionFragment extends BasicInstructionFragment {

    /**
     * Passed to onFragmentDone so the listener can tell which fragment finished.
     */
    public static final String TAG = InstructionFragment.class.getSimpleName();

    /**
     * The host activity, cast in onAttach, that is told when the step is done.
     */
    private OnFragmentDoneListener listener;
    /**
     * Set in both onAttach and onCreateView from the same "instruction" argument.
     */
    private Instruction instruction;
    /**
     * Each timer field is non-null only from its start in onCreateView until cancelTimers clears
     * it; the wait timer's onTick reads its own field to tell whether it has been cancelled.
     */
    private CountDownTimer waitTimer;
    private CountDownTimer warningTimer;
    private CountDownTimer errorTimer;

    /**
     * Stops and clears all three timers so none of their onFinish calls can run later. Fields that
     * are already null are skipped, so a second call does nothing. It runs before every
     * onFragmentDone call in this class and again in onDestroyView.
     */
    private void cancelTimers() {
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        if (warningTimer != null) {
            warningTimer.cancel();
            warningTimer = null;
        }
        if (errorTimer != null) {
            errorTimer.cancel();
            errorTimer = null;
        }
    }

    /**
     * The enum constant goes into the arguments under "instruction". Both onAttach and onCreateView read it back
     * from there.
     */
    public static InstructionFragment newInstance(Instruction instruction) {
        InstructionFragment fragment = new InstructionFragment();
        Bundle args = new Bundle(2);
        args.putSerializable("instruction", instruction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnFragmentDoneListener makes this cast fail, and the
            // catch rethrows with the activity's name in the message.
            listener = (OnFragmentDoneListener) activity;
            instruction = (Instruction) getArguments().getSerializable("instruction");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.actionable_instruction_fragment, container, false);
        // Read again from the arguments; the rest of this method and every timer callback use this
        // value.
        instruction = (Instruction) getArguments().getSerializable("instruction");
        ImageView instructionImage = view.findViewById(R.id.ivInstruction);
        // Glide ties the load to this fragment's lifecycle and caches the source data on disk.
        Glide.with(this).load(instruction.getImageRes()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(instructionImage);
        // A button text other than -1 picks the button path even if a wait time is set. In
        // Instruction each constant with a button has a wait of 0, and each constant with -1 has a
        // positive wait, so every constant takes exactly one branch. A constant with -1 and a wait
        // of 0 or less would take neither branch, and both panels would keep the visibility the
        // layout gives them.
        if (instruction.getButtonTextRes() != -1) {
            view.findViewById(R.id.llNext).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llWaitTimer).setVisibility(View.GONE);
            Button next = view.findViewById(R.id.btnNext);
            next.setText(instruction.getButtonTextRes());
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling here also stops the warning and error timers, so for
                    // A1C_AUTOMATED_DROP_SAMPLE_REAGENT a tap before 60 s means neither timeout is
                    // ever reported.
                    cancelTimers();
                    listener.onFragmentDone(TAG, null);
                }
            });
        } else if (instruction.getWaitTimeInSec() > 0) {
            view.findViewById(R.id.llNext).setVisibility(View.GONE);
            view.findViewById(R.id.llWaitTimer).setVisibility(View.VISIBLE);
            final ProgressBar waitProgress = view.findViewById(R.id.pbWaitTimer);
            // A max of 10000 lets even a short wait move the bar smoothly: a 10 s wait has about
            // 100 ticks, and each one moves the bar about 100 of the 10000 steps.
            waitProgress.setMax(10000);
            // From API 21 the bar is tinted with gray_background through a tint list. Older
            // versions lack setProgressTintList, so a SRC_ATOP color filter with
            // progress_bar_tint_color goes on the progress drawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                waitProgress.setProgressTintList(ColorStateList.valueOf(getActivity().getApplicationContext().getResources().getColor(R.color.gray_background)));
            } else {
                waitProgress.getProgressDrawable().setColorFilter(getActivity().getApplicationContext().getResources().getColor(R.color.progress_bar_tint_color), PorterDuff.Mode.SRC_ATOP);
            }
            final TextView waitText = view.findViewById(R.id.tvWaitTimer);
            // When the skip_timer resource is true, tapping the countdown text ends the step at
            // once and cancels the timers, just as onFinish would.
            if (getResources().getBoolean(R.bool.skip_timer)) {
                waitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelTimers();
                        listener.onFragmentDone(TAG, null);
                    }
                });
            }
            // Shows the full wait before the first tick arrives; Locale.US keeps the number
            // formatting the same whatever the device locale is.
            waitText.setText(String.format(Locale.US, getResources().getString(R.string.wait_timer), instruction.getWaitTimeInSec()));
            // Turned half a turn, so the bar fills from the opposite end to the usual one.
            waitProgress.setRotation(180);
            // Converts wait seconds to milliseconds and ticks every 100 ms. A1C_MIX_SAMPLE_R1
            // with 30 s gives a 30000 ms countdown.
            waitTimer = new CountDownTimer(instruction.getWaitTimeInSec() * 1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Skips the update once cancelTimers has cleared the field, so a tick that
                    // arrives after cancelling leaves the views alone.
                    if (waitTimer != null) {
                        // Seconds are rounded to the nearest whole: 29950 ms left shows 30, and
                        // 29400 ms shows 29.
                        waitText.setText(String.format(Locale.US, getResources().getString(R.string.wait_timer), Math.round(millisUntilFinished / 1000f)));
                        // Progress is the elapsed fraction times 10000. For the 170 s of
                        // A1C_AUTOMATED_PROCESSING_SAMPLE, 42500 ms left gives 1 - 42.5 / 170 =
                        // 0.75, so the bar is set to 7500.
                        waitProgress.setProgress((int) ((1 - (millisUntilFinished / 1000f) / (instruction.getWaitTimeInSec())) * 10000));
                    }
                }

                @Override
                public void onFinish() {
                    // Clears the other timers too, then ends the step the same way the button
                    // does.
                    cancelTimers();
                    listener.onFragmentDone(TAG, null);
                }
            }.start();
        }
        // A timeout of -1 disables this timer. A timeout of 0 would pass this check and fire at
        // once. This timer and the error timer start no matter whether the step uses a button or a
        // countdown. In Instruction, only A1C_AUTOMATED_DROP_SAMPLE_REAGENT sets them, to 60 s
        // and 360 s.
        if (instruction.getWarningTimeoutInSec() > -1) {
            // Ticks every second, but onTick does nothing; only onFinish matters.
            warningTimer = new CountDownTimer(instruction.getWarningTimeoutInSec() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // The host's class must equal MainActivity exactly, so a subclass gets no
                    // report. When it matches, updateUI2 receives the warning key with -1 as its
                    // number.
                    if (getActivity().getClass() == MainActivity.class) {
                        ((MainActivity) getActivity()).updateUI2(Pair.create("WARNING_A1C_AUTOMATED_DROP_SAMPLE_REAGENT_TIMEOUT", -1d));
                    }
                }
            }.start();
        }
        if (instruction.getErrorTimeoutInSec() > -1) {
            // Built the same way as the warning timer, but reports the error key when it runs out.
            // Both start together when the view is built, so for the drop-reagent step the warning
            // fires at 60 s and the error at 360 s unless the step ends first.
            errorTimer = new CountDownTimer(instruction.getErrorTimeoutInSec() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (getActivity().getClass() == MainActivity.class) {
                        ((MainActivity) getActivity()).updateUI2(Pair.create("ERROR_A1C_AUTOMATED_DROP_SAMPLE_REAGENT_TIMEOUT", -1d));
                    }
                }
            }.start();
        }

        ((TextView) (view.findViewById(R.id.tvInstruction))).setText(instruction.getInstructionTextRes());
        // The title goes to the host only when it is exactly MainActivity; any other host gets no
        // title from this fragment.
        if (getActivity().getClass() == MainActivity.class) {
            ((MainActivity) getActivity()).setInstructionTitle(instruction.getInstructionTitleRes());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the timers with the view means no onFinish later calls the listener or
        // getActivity for a fragment whose view is gone.
        cancelTimers();
    }

    /**
     * Holds, for each test step, an image, instruction text, title, button text (or -1 for a
     * countdown step), wait seconds, and optional warning and error timeouts in seconds. The
     * timeouts default to -1, which means off.
     */
    public enum Instruction {
        /**
         * Button steps carry a wait of 0, and onCreateView ignores the wait whenever a button text
         * is set.
         */
        A1C_REMOVE_STRIP(
                R.drawable.a1c_remove_strip,
                R.string.a1c_remove_strip,
                R.string.instruction_title_prepare_sample,
                R.string.next_button,
                0
        ),
        A1C_DRAW_SAMPLE(
                R.drawable.a1c_draw_sample,
                R.string.a1c_draw_sample,
                R.string.instruction_title_prepare_sample,
                R.string.next_button,
                0
        ),
        A1C_APPLY_SAMPLE_R1(
                R.drawable.a1c_apply_sample_r1,
                R.string.a1c_apply_sample_r1,
                R.string.instruction_title_prepare_sample,
                R.string.start_timer_button,
                0
        ),
        /**
         * With -1 as its button text, this constant takes the countdown path and ends its step by
         * itself after 30 s.
         */
        A1C_MIX_SAMPLE_R1(
                R.drawable.a1c_mix_sample_r1,
                R.string.a1c_mix_sample_reagent,
                R.string.instruction_title_prepare_sample,
                -1,
                30
        ),
        A1C_WAIT_MIX(
                R.drawable.a1c_wait_mix,
                R.string.a1c_wait_mix,
                R.string.instruction_title_incubate,
                -1,
                80
        ),
        A1C_DRAW_MIX(
                R.drawable.a1c_draw_mix,
                R.string.a1c_draw_mix,
                R.string.instruction_title_dispense_read,
                -1,
                10
        ),
        A1C_APPLY_MIX_TO_STRIP(
                R.drawable.a1c_apply_mix_to_strip,
                R.string.a1c_apply_mix_to_strip,
                R.string.instruction_title_dispense_read,
                -1,
                10
        ),
        A1C_WAIT_STRIP_MIX(
                R.drawable.a1c_wait_strip_mix,
                R.string.a1c_wait_strip_mix,
                R.string.instruction_title_dispense_read,
                -1,
                15
        ),
        A1C_APPLY_R2_TO_STRIP(
                R.drawable.a1c_apply_r2_to_strip,
                R.string.a1c_apply_wash_to_strip,
                R.string.instruction_title_dispense_read,
                -1,
                10
        ),
        A1C_WAIT_STRIP_R2(
                R.drawable.a1c_wait_strip_r2,
                R.string.a1c_wait_strip_wash,
                R.string.instruction_title_dispense_read,
                -1,
                15
        ),
        A1C_XS_DRAW_R2(
                R.drawable.a1c_xs_draw_r2,
                R.string.a1c_xs_draw_r2,
                R.string.instruction_title_prepare_sample,
                R.string.next_button,
                0
        ),
        A1C_XS_MIX_SAMPLE_R1(
                R.drawable.a1c_xs_mix_sample_r1,
                R.string.a1c_xs_mix_sample_r1,
                R.string.instruction_title_prepare_sample,
                R.string.next_button,
                0
        ),
        A1C_XS_DRAW_MIX(
                R.drawable.a1c_xs_draw_mix,
                R.string.a1c_xs_draw_mix,
                R.string.instruction_title_prepare_sample,
                R.string.start_timer_button,
                0
        ),
        A1C_XS_WAIT_MIX(
                R.drawable.a1c_xs_wait_mix,
                R.string.a1c_xs_wait_mix,
                R.string.instruction_title_incubate,
                -1,
                90
        ),

        /**
         * Uses the same instruction text as A1C_XS_MIX_SAMPLE_R1, but with its own image and a
         * start-timer button.
         */
        A1C_SIMPLE_PIPETTE_DRAW_APPLY_MIX_SAMPLE_R1(
                R.drawable.a1c_simple_pipette_draw_apply_mix_sample_r1,
                R.string.a1c_xs_mix_sample_r1,
                R.string.instruction_title_prepare_sample,
                R.string.start_timer_button,
                0
        ),

        A1C_SIMPLE_PIPETTE_WAIT_MIX(
                R.drawable.a1c_simple_pipette_wait_mix,
                R.string.a1c_simple_pipette_wait_mix,
                R.string.instruction_title_incubate,
                -1,
                99
        ),
        A1C_AUTOMATED_REMOVE_STRIP(
                R.drawable.a1c_automated_remove_strip,
                R.string.a1c_automated_remove_strip,
                R.string.instruction_title_load_consumables,
                R.string.next_button,
                0
        ),
        A1C_AUTOMATED_LOAD_CONSUMABLES(
                R.drawable.a1c_automated_load_consummables,
                R.string.a1c_automated_load_consumables,
                R.string.instruction_title_load_consumables,
                R.string.next_button,
                0
        ),
        /**
         * The only constant built with the seven-argument constructor. Its start-test button ends
         * the step and stops both timeout timers.
         */
        A1C_AUTOMATED_DROP_SAMPLE_REAGENT(
                R.drawable.a1c_automated_drop_sample_reagent,
                R.string.a1c_automated_drop_sample_reagent,
                R.string.instruction_title_prepare_sample,
                R.string.start_test_button,
                0,
                60,
                360
        ),
        /**
         * The longest wait here, 170 s, shown as a countdown under the processing title.
         */
        A1C_AUTOMATED_PROCESSING_SAMPLE(
                R.drawable.analyzing_sample,
                R.string.a1c_automated_processing_sample,
                R.string.instruction_title_processing,
                -1,
                170
        ),
        ACON_HB_COLLECT_SAMPLE(
                R.drawable.acon_hb_collect_sample,
                R.string.acon_hb_collect_sample,
                R.string.instruction_title_prepare_sample,
                R.string.next_button,
                0
        ),
        /**
         * This step and the two dispose steps end with the done_test button.
         */
        AUDIO_SETUP_DONE(R.drawable.audio_setup_success,
                R.string.audio_setup_done,
                R.string.instruction_title_audio_setup,
                R.string.done_test,
                0
        ),
        SHOWING_READING_ITEMS_DISPOSE(R.drawable.showing_reading_item_dispose,
                R.string.showing_reading_items_dispose,
                R.string.instruction_title_dispose,
                R.string.done_test,
                0
        ),
        /**
         * Shares its dispose text with SHOWING_READING_ITEMS_DISPOSE but shows its own image.
         */
        A1C_AUTOMATED_SHOWING_READING_ITEMS_DISPOSE(R.drawable.a1c_automated_item_dispose,
                R.string.showing_reading_items_dispose,
                R.string.instruction_title_dispose,
                R.string.done_test,
                0
        );

        /**
         * Resource ids, where -1 in buttonTextRes means no button and -1 in either timeout field
         * means no timer.
         */
        private int imageResource;
        private int instructionTextRes;
        private int instructionTitleRes;
        private int buttonTextRes;
        private int waitTimeInSec;
        private int warningTimeoutInSec;
        private int errorTimeoutInSec;

        /**
         * Takes no title argument, so it sets instruction_title_blank; neither timeout is set.
         */
        Instruction(int imageResource, int instructionTextRes, int buttonTextRes, int waitTimeInSec) {
            this.imageResource = imageResource;
            this.instructionTextRes = instructionTextRes;
            this.instructionTitleRes = R.string.instruction_title_blank;
            this.buttonTextRes = buttonTextRes;
            this.waitTimeInSec = waitTimeInSec;
            this.warningTimeoutInSec = -1;
            this.errorTimeoutInSec = -1;
        }

        /**
         * Used by every constant except A1C_AUTOMATED_DROP_SAMPLE_REAGENT. Both timeouts are -1,
         * so only the button or the countdown runs.
         */
        Instruction(int imageResource, int instructionTextRes, int instructionTitleRes, int buttonTextRes, int waitTimeInSec) {
            this.imageResource = imageResource;
            this.instructionTextRes = instructionTextRes;
            this.instructionTitleRes = instructionTitleRes;
            this.buttonTextRes = buttonTextRes;
            this.waitTimeInSec = waitTimeInSec;
            this.warningTimeoutInSec = -1;
            this.errorTimeoutInSec = -1;
        }

        /**
         * Sets every field from its arguments, the two timeouts included.
         */
        Instruction(int imageResource, int instructionTextRes, int instructionTitleRes, int buttonTextRes, int waitTimeInSec, int warningTimeoutInSec, int errorTimeoutInSec) {
            this.imageResource = imageResource;
            this.instructionTextRes = instructionTextRes;
            this.instructionTitleRes = instructionTitleRes;
            this.buttonTextRes = buttonTextRes;
            this.waitTimeInSec = waitTimeInSec;
            this.warningTimeoutInSec = warningTimeoutInSec;
            this.errorTimeoutInSec = errorTimeoutInSec;
        }

        /**
         * Returns -1 for countdown steps; onCreateView compares against -1 to choose the path.
         */
        public int getButtonTextRes() {
            return buttonTextRes;
        }

        public int getErrorTimeoutInSec() {
            return errorTimeoutInSec;
        }

        public int getImageRes() {
            return imageResource;
        }

        public int getInstructionTextRes() {
            return instructionTextRes;
        }

        public int getInstructionTitleRes() {
            return instructionTitleRes;
        }

        /**
         * Multiplied by 1000 for the countdown length and used as the divisor in the progress
         * formula. The countdown runs only when this is above 0, so that divisor is never 0.
         */
        public int getWaitTimeInSec() {
            return waitTimeInSec;
        }

        /**
         * -1 unless the seven-argument constructor set it.
         */
        public int getWarningTimeoutInSec() {
            return warningTimeoutInSec;
        }
    }
}
