/*
 * Scans a code with a ZXing CaptureManager bound to the barcode view, with a manual-entry path for
 * typing the code. Lifecycle callbacks are passed on to the capture manager so scanning follows
 * the activity. The onClick handler serves cancel, back, submit and the manual-entry switch.
 * Cancel and back finish with RESULT_CANCELED, and submit finishes with result code 11 and the
 * typed text under "code_entered".
 */
package com.alveren.aina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.browep.customfonts.view.FontableButton;
import com.alveren.aina.production.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Locale;

import device.protocol.TestType;

public class QRCodeScanningActivity extends Activity implements View.OnClickListener{
    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;
    private EditText codeEditText;
    private FontableButton cancelButton, actionButton, manualEditButton;
    private LinearLayout actionLayout;
    private TestType testType = TestType.A1C2;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.qrcode_scanning_activity);

        if (getResources().getBoolean(R.bool.portrait_mode))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        codeEditText = findViewById(R.id.etCode);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        actionButton = findViewById(R.id.btnAction);
        actionButton.setOnClickListener(this);
        actionLayout = findViewById(R.id.llAction);
        // The submit actions stay hidden until the manual-entry button is pressed.
        actionLayout.setVisibility(View.GONE);
        manualEditButton = findViewById(R.id.btnManualEditAction);
        manualEditButton.setOnClickListener(this);

        ImageButton backButton = findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView instructionTextView = findViewById(R.id.tvInstruction);
        // Formatting with no arguments only resolves the template's escape sequences.
        String message = String.format(Locale.US, getString(R.string.a1c_code_select_message_bag));
        instructionTextView.setText(message);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        // The capture manager takes its scan settings from the launching intent and any saved
        // state, and decode starts scanning.
        captureManager.initializeFromIntent(getIntent(), icicle);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pause, resume and destroy are each forwarded so the capture manager starts and stops
        // with the activity.
        captureManager.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    public void onClick(View view) {
        // Each button path that finishes hides the soft keyboard through the edit text's window
        // token first.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        Intent intent;

        switch(view.getId()) {
            case R.id.btnCancel:
            case R.id.btnBack:
                imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
                // An empty intent goes back as the data with the cancelled result.
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
                break;
            case R.id.btnAction:
                imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
                intent = new Intent();
                intent.putExtra("code_entered", codeEditText.getText().toString());
                // The text is sent as typed, so it may be empty if the user submits without
                // entering anything.
                setResult(11, intent);
                finish();
                break;
            case R.id.btnManualEditAction:
                // Switch from the manual entry prompt to the code entry actions
                LinearLayout manualEditLayout = findViewById(R.id.llManualAction);
                manualEditLayout.setVisibility(View.GONE);
                findViewById(R.id.llAction).setVisibility(View.VISIBLE);
                break;
        }
    }
}
