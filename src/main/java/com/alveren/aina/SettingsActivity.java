/*
 * Shows the settings screen for one meter type, passed in as intent extras, with a units toggle,
 * clear-data and clear-config actions, and labels for the version and the config refresh date. For
 * A1C2 in A1C_AUTOMATED mode it also shows an unpair button. In that mode onCreate binds
 * BLEService and, once connected, hands it a Messenger whose handler runs on the main looper. An
 * unpair confirmation calls sendDeleteBond, and the outcome returns later as message 7, which
 * handleBondState turns into a dialog or toast. The units choice is written to the "Aina"
 * preferences only when the on-screen back button is pressed, which also sets RESULT_OK and closes
 * the screen.
 */
package com.alveren.aina;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.browep.customfonts.view.FontableButton;
import com.alveren.aina.bluetooth.BLEService;
import com.alveren.aina.production.R;

import java.util.Locale;

import app.config.AppUtils;
import app.config.ConfigDownloader;

import device.protocol.TestType;

import database.AinaDatabase;

public class SettingsActivity extends Activity implements OnClickListener {
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Set in onServiceConnected and null until then; onDestroy uses its null state to decide
     * whether to unbind.
     */
    private BLEService.BLEBinder bleBinder;
    /**
     * Created once per activity and passed to the service on connection, so bond-state replies
     * reach BondStateHandler on the UI thread, where dialogs can be shown.
     */
    private final Messenger messenger = new Messenger( new BondStateHandler( Looper.getMainLooper() ) );

    /**
     * Checked means the default unit: onCreate checks it when the stored alt_unit flag is false,
     * and the back button stores the inverse of its checked state.
     */
    ToggleButton unitsToggle;
    private Dialog successDialog;
    TestType meterType;
    TestType.TestMode meterSubtype;

    /**
     * Routes messages posted through messenger; any code other than 7 falls through to the base
     * Handler.
     */
    class BondStateHandler extends Handler {
        public BondStateHandler( Looper looper) {
            super( looper );
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message code 7 (BLEService.notifyBleStatus) carries a Pair whose string names the
                // outcome. The Double half is never read here.
                case 7:
                    handleBondState((Pair<String, Double>) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * bindService is only called in onCreate for A1C2 in A1C_AUTOMATED mode, so for other meter
     * types this callback never fires and bleBinder stays null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleBinder = (BLEService.BLEBinder) service;
            // Registers this screen's messenger so the service can report bond deletion results
            // back to handleBondState.
            bleBinder.setMessenger( messenger );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding depends on the connection callback having run and set bleBinder, not merely on
        // bindService having been called.
        if (bleBinder != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Finishes first and then overrides the transition, so the given enter and exit animations
     * apply to this close.
     */
    private void closeWithTransition() {
        finish();
        overridePendingTransition( R.anim.scale_up_enter, R.anim.slide_out_to_right );
    }

    /**
     * Dispatches on the outcome string of a bond deletion. Success shows a non-cancelable dialog
     * whose OK restarts the app. APP_DELETE_BOND_FAILED shows a toast plus a dialog offering the
     * system Bluetooth settings. The automated-mode failure only shows a toast. Any other string
     * is logged and ignored.
     */
    public void handleBondState(Pair<String, Double> data) {
        String message = data.first;
        switch (message) {
            case "APP_DELETE_BOND_SUCCESS":
                // Kept in a field rather than a local because the OK listener below dismisses it
                // by reference.
                successDialog = new Dialog(this, R.style.AinaDialog);
                View dialogView = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
                TextView dialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
                dialogTitle.setText(R.string.unpair_dialog_title);
                TextView dialogMessage = dialogView.findViewById(R.id.tvDialogMessage);
                dialogMessage.setText(R.string.unpair_success_dialog_message);
                Button ok = dialogView.findViewById(R.id.btnDialogCancel);
                ok.setText(R.string.dialog_button_ok);
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        successDialog.dismiss();
                        restartApp();
                    }
                });
                successDialog.setContentView(dialogView);
                // Not cancelable, so the only way out is OK, which always leads to the app
                // restart.
                successDialog.setCancelable(false);
                successDialog.show();
                break;
            case "APP_DELETE_BOND_FAILED":
                Toast.makeText(getApplicationContext(), "APP_DELETE_BOND_FAILED", Toast.LENGTH_SHORT).show();
                final Dialog dialog = new Dialog(this, R.style.AinaDialog);
                View dialogView2 = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
                ((TextView) dialogView2.findViewById(R.id.tvDialogTitle)).setText(R.string.unpair_dialog_title);
                ((TextView) dialogView2.findViewById(R.id.tvDialogMessage)).setText(R.string.unpair_dialog_message);
                Button cancel = dialogView2.findViewById(R.id.btnDialogCancel);
                cancel.setText(R.string.dialog_button_cancel);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button toSettings = dialogView2.findViewById(R.id.btnDialogAction);
                toSettings.setText(R.string.dialog_action_settings);
                toSettings.setVisibility(View.VISIBLE);
                // Opens the system Bluetooth settings screen so the pairing can be handled there,
                // then dismisses this dialog.
                toSettings.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity( new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView2);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case "A1C_AUTOMATED_DELETE_BOND_FAILED":
                Toast.makeText(getApplicationContext(), "A1C_AUTOMATED_DELETE_BOND_FAILED", Toast.LENGTH_SHORT).show();
                break;
            default:
                Log.d(TAG, "Unsupported state");
                break;
        }
    }


    /**
     * Relaunches the app through its launch intent; FLAG_ACTIVITY_CLEAR_TOP clears activities
     * above the launch activity if it is already in the task.
     */
    public void restartApp() {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
    }

    @Override
    public void onClick(View view) {
        // One dialog is built per click and used by whichever case shows it; for btnBack it is
        // created but never shown.
        final Dialog dialog = new Dialog(this, R.style.AinaDialog);
        View dialogView;
        Button dialogAction;
        switch ( view.getId() ) {
            case R.id.btnBack:
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE).edit();
                // Example: for meter type A1C2 with the toggle unchecked, this stores
                // alt_unit_a1c2 = true, which onCreate reads back to leave the toggle unchecked
                // next time.
                editor.putBoolean("alt_unit_" + meterType.name().toLowerCase(), !unitsToggle.isChecked());
                editor.apply();

                // RESULT_OK is set only on this path, before finishing.
                setResult(RESULT_OK);
                closeWithTransition();
                break;
            case R.id.btnUnpair:
                dialogView = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
                ((TextView) dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.unpair_dialog_title);
                ((TextView) dialogView.findViewById(R.id.tvDialogMessage)).setText(R.string.unpair_dialog_confirm_message);
                Button cancel = dialogView.findViewById(R.id.btnDialogCancel);
                cancel.setText(R.string.dialog_button_cancel);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogAction = dialogView.findViewById(R.id.btnDialogAction);
                dialogAction.setText(R.string.dialog_button_ok);
                dialogAction.setVisibility(View.VISIBLE);
                dialogAction.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only asks the service to remove the bond; the result comes back later as
                        // message 7 through messenger and is shown by handleBondState.
                        bleBinder.sendDeleteBond();
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.btnClearData:
                dialogView = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
                ((TextView) dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.clear_data_dialog_title);
                ((TextView) dialogView.findViewById(R.id.tvDialogMessage)).setText(R.string.clear_data_dialog_message);
                Button cancelClearData = dialogView.findViewById(R.id.btnDialogCancel);
                cancelClearData.setText(R.string.dialog_button_cancel);
                cancelClearData.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogAction = dialogView.findViewById(R.id.btnDialogAction);
                dialogAction.setText(R.string.dialog_button_ok);
                dialogAction.setVisibility(View.VISIBLE);
                dialogAction.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears stored data only for the meter type this screen was opened with.
                        AinaDatabase.getInstance(getBaseContext()).clearData(meterType);
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.btnClearConfig:
                dialogView = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
                ((TextView) dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.clear_config_dialog_title);
                ((TextView) dialogView.findViewById(R.id.tvDialogMessage)).setText(R.string.clear_config_dialog_message);
                Button cancelClearConfig = dialogView.findViewById(R.id.btnDialogCancel);
                cancelClearConfig.setText(R.string.dialog_button_cancel);
                cancelClearConfig.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogAction = dialogView.findViewById(R.id.btnDialogAction);
                dialogAction.setText(R.string.dialog_button_ok);
                dialogAction.setVisibility(View.VISIBLE);
                dialogAction.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts a config refresh, then re-reads config_refresh_date and updates
                        // the label right away; if no date is stored, the not-available text is
                        // shown instead.
                        new ConfigDownloader(getApplicationContext(), null).refreshConfigs();
                        String refreshDate = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE)
                                .getString("config_refresh_date",
                                        getString(R.string.settings_config_refresh_date_not_available));
                        ((TextView) findViewById(R.id.tvConfigRefreshDate)).
                                setText(String.format(Locale.US,
                                        getString(R.string.settings_config_refresh_date), refreshDate));
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.setCancelable(false);
                dialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);

        if (getResources().getBoolean( R.bool.portrait_mode )) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.settings_activity);

        // Both extras are keyed by simple class names, so the caller must put them under
        // "TestType" and "TestMode"; meterType is dereferenced just below, so it must be present.
        meterType = (TestType) getIntent().getSerializableExtra(TestType.class.getSimpleName());
        meterSubtype = (TestType.TestMode) getIntent().getSerializableExtra(TestType.TestMode.class.getSimpleName());

        ((TextView) findViewById(R.id.tvTitle)).setText(String.format(Locale.US,
                getString(R.string.settings_title), getString(meterType.getDisplayStringRes())));

        unitsToggle = findViewById(R.id.tbUnits);
        unitsToggle.setBackgroundResource( meterType.getUnitsToggleButtonRes() );
        // A missing alt_unit flag defaults to false, so the toggle starts checked, meaning the
        // default unit.
        unitsToggle.setChecked(!preferences.getBoolean("alt_unit_" + meterType.name().toLowerCase(), false));

        // Because && short-circuits, meterSubtype is only read when meterType is A1C2, so other
        // types can omit that extra.
        if (meterType.equals(TestType.A1C2) && meterSubtype.equals(TestType.TestMode.A1C_AUTOMATED)) {
            FontableButton unpairButton = findViewById(R.id.btnUnpair);
            unpairButton.setVisibility(View.VISIBLE);
            unpairButton.setOnClickListener(this);
            Intent intent = new Intent(this, BLEService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
            // serviceConnection, so bleBinder is set only after onServiceConnected runs.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        ImageButton back = findViewById(R.id.btnBack);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        // Back, clear data, clear config and unpair clicks all go through this activity's onClick,
        // which dispatches on the view id.
        findViewById(R.id.btnClearData).setOnClickListener(this);
        findViewById(R.id.btnClearConfig).setOnClickListener(this);

        // The version label format takes three values in order: the app version, the build id
        // string and the build date.
        String appVersion = AppUtils.getAppVersion(getApplicationContext());
        String buildDate = AppUtils.getBuildDate();
        // Falls back to the not-available string when no refresh has been recorded; the same
        // lookup runs again after a config refresh in onClick.
        String refreshDate = preferences.getString("config_refresh_date",
                getString(R.string.settings_config_refresh_date_not_available));

        ((TextView) findViewById(R.id.tvAppVersion)).
                setText(String.format(Locale.US,
                        getString(R.string.settings_app_version), appVersion, getString(R.string.build_id),
                        buildDate));
        ((TextView) findViewById(R.id.tvConfigRefreshDate)).
                setText(String.format(Locale.US,
                        getString(R.string.settings_config_refresh_date), refreshDate));
    }
}
