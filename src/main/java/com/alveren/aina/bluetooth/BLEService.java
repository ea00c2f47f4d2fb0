/*
 * A bound Android service that finds a BLE device whose name contains DEVICE_NAME_PREFIX, bonds
 * and connects to it, turns its notifications into (title, value) updates for a client Messenger,
 * and encodes client commands as bytes for the write characteristic. onCreate picks a path. A
 * stored, still bonded address or a single bonded device leads to a connect, and anything else
 * leads to a scan. Scan results go to the client or through handleBondedScanResult and
 * handleScanRecord into connectDevice. The GATT callback then bonds or discovers services, and
 * discoverCharacteristics and enableNotifications follow until onDescriptorWrite marks CONNECTED.
 * The fields gatt, device, connectionState and bondedMode are shared by the callbacks, receivers
 * and binder methods.
 */
package com.alveren.aina.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.alveren.aina.AinaRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import connection.DeviceConnection;

import device.protocol.DeviceCommand;
import device.protocol.MotorCommand;

public class BLEService extends Service {
    public static int VERSION_CODE = 1035;
    public static final String TAG = BLEService.class.getSimpleName();
    /**
     * Matched with contains rather than startsWith, in both scanCallback and getBondedAppDevices,
     * and names that are null never match.
     */
    private static String DEVICE_NAME_PREFIX = "Aina 2";
    /**
     * The notify and write characteristics both live in the service SERVICE_UUID, and
     * discoverCharacteristics looks them up there after service discovery.
     */
    private static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("c60f92a4-5e4d-4e57-9600-7acaafffd6f8");
    private static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("c60f92a5-5e4d-4e57-9600-7acaafffd6f8");
    private static UUID SERVICE_UUID = UUID.fromString("c60f92a3-5e4d-4e57-9600-7acaafffd6f8");
    /**
     * The standard Client Characteristic Configuration descriptor, which enableNotifications
     * writes to switch notifications on at the device.
     */
    private static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Compared in updateBatteryLevel against the 16-bit value of a status 1 notification. Each
     * bound is exclusive, so a reading of exactly 15500 falls into level 3.
     */
    private static int BATTERY_THRESHOLD_LOW = 14000;
    private static int BATTERY_THRESHOLD_MEDIUM = 15500;
    private static int BATTERY_THRESHOLD_HIGH = 16500;

    /**
     * Inclusive range accepted by handleScanRecord: version 0 reports firmware outdated, versions
     * 1 to 3 pass, and version 4 reports software outdated.
     */
    private static int MIN_PROTOCOL_VERSION = 1;
    private static int MAX_PROTOCOL_VERSION = 3;

    public enum ConnectionState
    {
        IDLE,
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private SharedPreferences preferences;
    /**
     * Read once in onCreate and empty when nothing is stored. Later writes to the preferences do
     * not refresh this field.
     */
    private String bondedDeviceAddress;
    /**
     * Current target device, set by scanCallback, handleScanRecord, handleBondedScanResult and
     * onCreate, where it may be null. bondDevice, unbondDevice and aclReceiver act on it.
     */
    private BluetoothDevice device;
    /**
     * Null until BLEBinder.setMessenger. While it is null, sendUiUpdate keeps its latest update,
     * and the other senders drop their messages.
     */
    private Messenger clientMessenger;
    /**
     * A status sent while no client had handed its messenger yet (the errors of onCreate), handed
     * on by setMessenger.
     */
    private Pair<String, Double> undeliveredUpdate;
    /**
     * Created in onCreate, so it runs on the main looper. startScan uses it for the ten second
     * not-found timeout.
     */
    private Handler scanHandler;
    public ConnectionState connectionState;
    /**
     * Set from the bind extras on each bind. When true, handleScanRecord connects even if the
     * advertisement reports calibration status 0.
     */
    private boolean debugEnabled = false;
    /**
     * Chooses between two connect paths: service discovery right after connecting when true,
     * bonding first when false. In scanCallback it also decides whether a result is handled here
     * or forwarded to the client.
     */
    private boolean bondedMode = false;
    /**
     * Reset by startScan and set by any result with a matching name, so the scan timeout reports
     * not-found only when no such device was seen.
     */
    private boolean deviceFound = false;
    /**
     * Parsed advertisement of the last result passed to handleScanRecord. getSensorData returns it
     * and logDeviceInfo logs it, and it is null before the first one.
     */
    private DeviceConnection deviceRecord;
    /**
     * Bonded flag taken from the advertisement by handleBondedScanResult.
     */
    private boolean deviceBonded;
    /**
     * Main-looper handler used to delay service discovery by one second after a bonded-mode
     * connect.
     */
    private Handler gattHandler;
    /**
     *Bluetooth variables
     */
    BluetoothManager bluetoothManager;
    /**
     * The single GATT client. connectDevice reuses it through connect(), and closeGatt clears it
     * so the next connect opens a fresh one.
     */
    private BluetoothGatt gatt;
    /**
     * Both characteristics stay null until discoverCharacteristics runs. Until then writeToDevice
     * returns without writing.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Last step count from status 65 or 66 notifications. A status 66 that repeats this value
     * reports an error title instead of an update.
     */
    private short calibrationSteps = 0;

    /**
     * Maps a raw reading to level 1, 2 or 3 below the thresholds, and to 0 at or above
     * BATTERY_THRESHOLD_HIGH. An update goes out only on change. For example 15000 gives level 2
     * and sends an update, and a second 15000 sends nothing. batteryLevel starts at 0, so a first
     * reading of 17000 sends nothing.
     */
    void updateBatteryLevel(short batteryData) {
        int newBatteryLevel = 0;
        if (batteryData < BATTERY_THRESHOLD_LOW)
            newBatteryLevel = 1;
        else if (batteryData < BATTERY_THRESHOLD_MEDIUM)
            newBatteryLevel = 2;
        else if (batteryData < BATTERY_THRESHOLD_HIGH)
            newBatteryLevel = 3;
        else
            newBatteryLevel = 0;


        if (newBatteryLevel != batteryLevel) {
            sendUiUpdate("A1C_AUTOMATED_UPDATE_BATTERY", newBatteryLevel);
            batteryLevel = (short) newBatteryLevel;
        }

    }
    /**
     * Last level sent to the client, starting at 0.
     */
    private short batteryLevel;

    /**
     * Sleeps one second on the calling thread before closing. Clearing the field makes
     * connectDevice call connectGatt again rather than reconnect the closed client.
     */
    private void closeGatt() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.gatt != null) {
            this.gatt.close();
        }

        this.gatt = null;
    }

    /**
     * Returns true once a connect attempt has started, and connectionState becomes CONNECTING
     * before any callback arrives. An existing client is reconnected with connect(), and otherwise
     * connectGatt opens one without auto-connect. It returns false for a null device, a null
     * adapter or a refused connect().
     */
    private boolean connectDevice(BluetoothDevice device) {
        if (device == null) {
            Log.e(TAG, "Failed to find bluetooth device.");
        } else {
            if (this.bluetoothManager.getAdapter() != null) {
                if (gatt != null) {
                    if (!gatt.connect())
                        return false;
                } else {
                    this.gatt = device.connectGatt(getApplicationContext(), false, gattCallback);
                }

                connectionState = ConnectionState.CONNECTING;
                return true;
            }
            else {
                Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            }
        }

        return false;
    }
    /**
     * Checks the advertisement in order: protocol version, then status code, then calibration. The
     * first failure sends its update and returns without connecting. Only status code 255 lets the
     * connect go ahead. For example, status 5 sends ERROR_A1C_AUTOMATED_MALFUNCTION with value 5,
     * and version 0 sends FIRMWARE_OUTDATED with value 0. The device field is replaced even when
     * the record is rejected.
     */
    private void handleScanRecord(ScanResult scanResult)
    {
        device = scanResult.getDevice();
        deviceRecord = new DeviceConnection(scanResult.getScanRecord());
        if (deviceRecord.getProtocolVersion() < MIN_PROTOCOL_VERSION)
        {
            sendUiUpdate("ERROR_A1C_AUTOMATED_FIRMWARE_OUTDATED", deviceRecord.getProtocolVersion());
            return;
        }

        if (deviceRecord.getProtocolVersion() > MAX_PROTOCOL_VERSION)
        {
            sendUiUpdate("ERROR_A1C_AUTOMATED_SOFTWARE_OUTDATED", -1.0);
            return;
        }

        if (deviceRecord.getStatusCode() != 255)
        {
            switch (deviceRecord.getStatusCode()) {
                case 1:
                    sendUiUpdate("ERROR_A1C_AUTOMATED_BATTERY_LOW", -1.0);
                    break;
                case 2:
                    sendUiUpdate("ERROR_A1C_AUTOMATED_TRAY_LID_OPEN", -1.0);
                    break;
                case 3:
                    sendUiUpdate("ERROR_A1C_AUTOMATED_TRASH_BIN_OPEN", -1.0);
                    break;
                case 4:
                    sendUiUpdate("ERROR_A1C_AUTOMATED_TRAY_LID_TRASH_BIN_OPEN", -1.0);
                    break;
                default:
                    sendUiUpdate("ERROR_A1C_AUTOMATED_MALFUNCTION", deviceRecord.getStatusCode());
            }

            return;
        }

        if (deviceRecord.getCalibrationStatus() == 0 && !debugEnabled)
        {
            sendUiUpdate("ERROR_A1C_AUTOMATED_UNCALIBRATED", -1.0);
            return;
        }

        connectDevice(device);
    }

    /**
     * Returns true only when a bond request has started. A GATT client is opened first if there is
     * none, because bondStateReceiver accepts only bond events whose address matches gatt's
     * device. Below KITKAT the createBond method is looked up by reflection, and any exception is
     * logged and returns false.
     */
    private boolean bondDevice(BluetoothDevice device)
    {
        if (device == null) {
            return false;
        } else {
            // An already bonded device returns false without starting a bond.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return false;
            } else {
                if (this.gatt == null) {
                    this.gatt = device.connectGatt(this.getApplicationContext(), false, this.gattCallback);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return device.createBond();
                } else {
                    try {
                        Method createBondMethod = device.getClass().getMethod("createBond");
                        if (createBondMethod != null) {
                            createBondMethod.invoke(device);
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "BLuetooth Create Bond failed with error message: " + e.getLocalizedMessage());
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Calls the removeBond method through reflection. After 250 ms on the main looper it checks
     * the bonded list. Any bonded device with a matching name, even a different one, counts as
     * failure. Success clears the stored address but leaves bondedMode and bondedDeviceAddress
     * unchanged. The result goes out through notifyBleStatus, so it is dropped when no client is
     * set. Nothing happens when device is null.
     */
    private void unbondDevice()
    {
        if (device != null) {
            try {
                Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                removeBondMethod.invoke(device);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        String message;
                        if (getBondedAppDevices().size() > 0) {
                            message = "APP_DELETE_BOND_FAILED";
                        } else {
                            SharedPreferences prefs = BLEService.this.getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("a1c_automated_bonded_device_address");
                            editor.apply();
                            message = "APP_DELETE_BOND_SUCCESS";
                        }

                        BLEService.this.notifyBleStatus(message, -1.0D);
                    }
                }, 250L);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }
    /**
     * The result arrives in gattCallback.onServicesDiscovered, which continues with
     * discoverCharacteristics.
     */
    private void startServiceDiscovery() {
        if (BLEService.this.gatt != null) {
            BLEService.this.gatt.discoverServices();
        } else {
            Log.e(BLEService.TAG, "Cannot discover services since Bluetooth Gatt is null");
        }
    }
    /**
     * Enabling takes two steps: local delivery through setCharacteristicNotification, then a write
     * of the configuration descriptor. Only that write's success in onDescriptorWrite marks
     * CONNECTED. Without the notify property it returns early, and the state never becomes
     * CONNECTED.
     */
    private void enableNotifications() {
        if (gatt == null) {
            return;
        } else {
            if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                return;
            }

            this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            gatt.writeDescriptor(descriptor);
        }
    }
    /**
     * Only devices whose name contains the prefix are considered, and others are ignored without
     * setting deviceFound. In bonded mode a different address stops the scan and reports
     * NOT_BONDED_APP_BONDED, with that device kept in the device field. Otherwise the result goes
     * to the client as message what 5 and the scan keeps running. The client can hand a chosen
     * result back through forwardScanResult.
     */
    ScanCallback scanCallback = new ScanCallback() {
        // Only calls super, so after a failed scan the ten second timeout still reports the device
        // as not found.
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice btDevice = result.getDevice();
            if (btDevice.getName() != null && btDevice.getName().contains(BLEService.DEVICE_NAME_PREFIX)) {
                Log.d(BLEService.TAG, btDevice.getName());
                BLEService.this.deviceFound = true;

                if (BLEService.this.bondedMode) {
                    if (btDevice.getAddress().equals(BLEService.this.bondedDeviceAddress)) {
                        BLEService.this.handleBondedScanResult(result);
                    } else {
                        BLEService.this.device = result.getDevice();
                        BLEService.this.stopScan();
                        BLEService.this.sendUiUpdate("ERROR_A1C_AUTOMATED_NOT_BONDED_APP_BONDED", -1.0D);
                    }
                } else {
                    BLEService.this.notifyScanResult(result);
                }
            }
        }
    };

    /**
     * Bluetooth GATT Callback, triggers on Bluetooth events.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Every change on a characteristic with notifications enabled is decoded by
        // handleNotification.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handleNotification(value);
        }

        // A failed write reports a malfunction and then tries to put the device into standby with
        // a FORCE_STANDBY write.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BLEService.this.sendUiUpdate("ERROR_BLE_MALFUNCTION", -1.0D);
                DeviceCommand forceStandbyCommand = new DeviceCommand(DeviceCommand.CommandCode.FORCE_STANDBY);
                BLEService.this.sendCommand(forceStandbyCommand, null);
            } else {
                Log.d(BLEService.TAG, "BLE Characteristic successfully written");
            }

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(BLEService.TAG, "onConnectionStateChange: " + newState + " " + status);

            super.onConnectionStateChange(gatt, status, newState);
            // In bonded mode, service discovery starts after one second. Otherwise bonding
            // comes first, and bondStateReceiver starts discovery once the bond completes.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (BLEService.this.bondedMode) {
                    BLEService.this.gattHandler.postDelayed(new Runnable() {
                        public void run() {
                            BLEService.this.startServiceDiscovery();
                        }
                    }, 1000L);
                    // stopScan also tells the client that scanning ended, through message what 6
                    // with false.
                    stopScan();
                    return;
                }

                // When bonding starts, discovery waits for bondStateReceiver. A false return,
                // which includes a device that is already bonded, is only logged here.
                if (BLEService.this.bondDevice(BLEService.this.device)) {
                    return;
                }

                Log.e(BLEService.TAG, "Bonding Failed");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Status 19 always reports a disconnect, and 133 reports nothing. For any other
                // status, a link that was CONNECTED reports a disconnect, and one that was not
                // reports only when the adapter is off. Every case then closes the client and sets
                // DISCONNECTED.
                switch(status) {
                    case 19:
                        sendUiUpdate("A1C_AUTOMATED_DISCONNECTED", -1.0D);
                        break;
                    case 133:
                        break;
                    default:
                        BluetoothAdapter bluetoothAdapter = BLEService.this.bluetoothManager.getAdapter();
                        if (!BLEService.this.connectionState.equals(ConnectionState.CONNECTED)) {
                            if (!bluetoothAdapter.isEnabled()) {
                                sendUiUpdate("ERROR_BLE_NOT_ENABLED", -1.0D);
                            }
                        } else {
                            sendUiUpdate("A1C_AUTOMATED_DISCONNECTED", -1.0D);
                        }
                }

                BLEService.this.closeGatt();
                connectionState = ConnectionState.DISCONNECTED;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(BLEService.TAG, "Bluetooth Gatt erred out with error code: " + Integer.toHexString(status));
            }

        }

        // The configuration descriptor is the only descriptor written here, so success means the
        // link is ready for commands. A failure is handled like a failed characteristic write.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BLEService.this.sendUiUpdate("A1C_AUTOMATED_CONNECTED", -1.0D);
                connectionState = ConnectionState.CONNECTED;
            } else {
                BLEService.this.sendUiUpdate("ERROR_BLE_MALFUNCTION", -1.0D);
                DeviceCommand forceStandbyCommand = new DeviceCommand(DeviceCommand.CommandCode.FORCE_STANDBY);
                BLEService.this.sendCommand(forceStandbyCommand, null);
                Log.e(BLEService.TAG, "BLE Write Descriptor failed to write");
            }

        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, String.format("BluetoothGatt ReadRssi[%d]",rssi));
            }
        }

        // The status is not checked, and a failed discovery shows up as a missing service in
        // discoverCharacteristics.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLEService.this.discoverCharacteristics();
        }
    };

    /**
     * The first byte, read unsigned, selects the message. Each case checks its minimum length and
     * otherwise breaks with no title, so short packets send nothing. Two-byte values are
     * big-endian. For example [1, 0x3C, 0x8C, 0] gives 0x3C8C = 15500, which is battery level 3.
     * The value is cast to short, so raw values from 32768 upward turn negative and read as level
     * 1.
     */
    private void handleNotification(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        // -1.0 marks an update that carries no value, and the dispatch at the end sends it as
        // -1.0.
        double updateValue = -1.0D;
        short statusCode = (short)(value[0] & 255);
        String updateTitle = null;
        short errorCode = 0;
        short progress = 0;
        short taskSteps = 0;

        switch(statusCode) {
            case 1:
                if (value.length < 4) {
                    break;
                }
                updateBatteryLevel((short)((value[2] & 255) + ((value[1] & 255) << 8)));
                if ((value[3] & 255) == 1) {
                    updateTitle = "WARNING_A1C_AUTOMATED_BATTERY_LOW";
                }
                break;
            case 2:
                if (value.length < 2) {
                    break;
                }
                // Codes 1 to 4 map to named errors. Any other code needs a third byte and forms a
                // 16-bit code. For example [2, 0x05, 0x10] sends MALFUNCTION with 0x0510 = 1296.
                errorCode = (short)(value[1] & 255);
                switch(errorCode) {
                    case 1:
                        updateTitle = "ERROR_A1C_AUTOMATED_BATTERY_LOW";
                        break;
                    case 2:
                        updateTitle = "ERROR_A1C_AUTOMATED_TRAY_LID_OPEN";
                        break;
                    case 3:
                        updateTitle = "ERROR_A1C_AUTOMATED_TRASH_BIN_OPEN";
                        break;
                    case 4:
                        updateTitle = "ERROR_A1C_AUTOMATED_TRAY_LID_TRASH_BIN_OPEN";
                        break;
                    default:
                        if (value.length < 3) {
                            break;
                        }
                        errorCode = (short)(value[1] & 255);
                        errorCode = (short)((errorCode << 8) + (value[2] & 255));
                        updateValue = errorCode;
                        updateTitle = "ERROR_A1C_AUTOMATED_MALFUNCTION";
                }
                break;
            case 3:
                updateTitle = "A1C_AUTOMATED_STARTED";
                break;
            case 4:
                if (value.length < 3) {
                    break;
                }
                // Progress is sent as the value, and both fields feed the checks after the
                // dispatch. For example [4, 13, 2] sends CURRENT_TASK_RUNNING, DATA_CHANGE and
                // TASK_COMPLETED, each with 13.
                progress = (short)(value[1] & 255);
                taskSteps = (short)(value[2] & 255);
                updateTitle = "A1C_AUTOMATED_CURRENT_TASK_RUNNING";
                updateValue = progress;
                break;
            case 5:
                updateTitle = "A1C_AUTOMATED_USER_CANCEL";
                break;
            case 6:
                updateTitle = "A1C_AUTOMATED_STANDBY";
                updateValue = 1.0D;
                break;
            case 7:
                if (value.length < 2) {
                    break;
                }
                // A zero second byte reports the failure through notifyBleStatus. Any other value
                // removes the bond on this side.
                errorCode = (short)(value[1] & 255);
                if (errorCode == 0) {
                    notifyBleStatus("A1C_AUTOMATED_DELETE_BOND_FAILED", -1.0D);
                } else {
                    unbondDevice();
                }
                break;
            case 65:
                if (value.length < 3) {
                    break;
                }
                // Stores the step count, so a later status 66 with the same value reports an
                // error. For example [65, 0x00, 0xC8] stores 200, and [66, 0x00, 0xC8] then gives
                // ERROR_A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE with 200.
                errorCode = (short)((value[2] & 255) + ((value[1] & 255) << 8));
                calibrationSteps = errorCode;
                updateTitle = "A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE";
                updateValue = errorCode;
                break;
            case 66:
                if (value.length < 3) {
                    break;
                }
                errorCode = (short)((value[2] & 255) + ((value[1] & 255) << 8));
                if (calibrationSteps == errorCode) {
                    updateTitle = "ERROR_A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE";
                    updateValue = errorCode;
                }
                else
                {
                    calibrationSteps = errorCode;
                    updateTitle = "A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE";
                    updateValue = errorCode;
                }
                break;
            case 67:
                if (value.length < 4) {
                    break;
                }
                // Byte 1 is skipped and the steps come from bytes 2 and 3. calibrationSteps is not
                // updated here.
                errorCode = (short)((value[3] & 255) + ((value[2] & 255) << 8));
                sendUiUpdate("A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE", errorCode);
                // The steps update is followed by a save notice
                updateTitle = "A1C_AUTOMATED_CALIBRATION_STEPS_SAVE";
                break;
            case 68:
            case 69:
                updateTitle = "A1C_AUTOMATED_DEBUG_CONTROLS_TOGGLE";
                break;
            case 70:
            case 71:
                if (value.length < 4) {
                    break;
                }
                updateTitle = "A1C_AUTOMATED_PARAMETER_UPDATE";
                // Kept as an int without a short cast, so the full range 0 to 65535 reaches the
                // client. For example [70, x, 0x01, 0x2C] sends 300.
                updateValue = (value[3] & 255) + ((value[2] & 255) << 8);
                break;
            case 72:
                updateTitle = "A1C_AUTOMATED_CALIBRATION_STEPS_SAVE";
                break;
        }

        if (updateTitle != null && updateValue != -1.0D) {
            sendUiUpdate(updateTitle, updateValue);
        } else if (updateTitle != null) {
            sendUiUpdate(updateTitle, -1.0D);
        }

        // These checks run after every message, but progress and taskSteps stay 0 outside status
        // 4, so only progress messages can trigger them.
        if (taskSteps == 2 && progress > 4) {
            sendUiUpdate("A1C_AUTOMATED_DATA_CHANGE", progress);
        }

        if (progress == 13) {
            sendUiUpdate("A1C_AUTOMATED_TASK_COMPLETED", progress);
        }

    }

    /**
     * A missing service reports a malfunction and stops the chain, so connectionState never
     * becomes CONNECTED. A characteristic missing from the service stays null.
     */
    private void discoverCharacteristics() {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            sendUiUpdate("ERROR_BLE_MALFUNCTION", -1.0D);
            return;
        }
        notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
        writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        enableNotifications();
    }

    /**
     * BroadcastReceiver Callbacks
     */
    public BroadcastReceiver bondStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Only bond events for the device of the current GATT are handled. Storing the address
            // makes the next onCreate start in bonded mode. Handler() binds to the main looper, where receivers run.
            if (BLEService.this.gatt != null && device.getAddress().equals(BLEService.this.gatt.getDevice().getAddress())) {
                // BOND_NONE and any other state send nothing. A completed bond stores the address
                // but leaves bondedMode false for this run.
                switch(bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        sendUiUpdate("A1C_AUTOMATED_BONDING", -1.0D);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        SharedPreferences prefs = BLEService.this.getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("a1c_automated_bonded_device_address", device.getAddress());
                        editor.apply();
                        BLEService.this.sendUiUpdate("A1C_AUTOMATED_BONDED", -1.0D);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                BLEService.this.startServiceDiscovery();
                            }
                        }, 1000L);
                }
            }

        }
    };

    public BroadcastReceiver adapterStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing extras default to STATE_OFF.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                // Turning off reports not-enabled only while CONNECTING or SCANNING, and only when
                // the adapter was on before, so repeated off events stay quiet. STATE_ON always
                // calls startScan, which stops scanning instead when already CONNECTED.
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(BLEService.TAG, "Bluetooth State Changed: android.bluetooth.adapter.action.STATE_CHANGED");
                        if ((connectionState == ConnectionState.CONNECTING ||
                                connectionState == ConnectionState.SCANNING)
                                && previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                            BLEService.this.sendUiUpdate("ERROR_BLE_NOT_ENABLED", -1.0D);
                            return;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    default:
                        return;
                    case BluetoothAdapter.STATE_ON:
                        BLEService.this.startScan();
                }
            }

        }
    };

    public BroadcastReceiver aclReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();

            // An ACL link to the analyzer marks CONNECTED even before notifications are enabled.
            // Other devices' links and the other ACL actions registered for this receiver are
            // ignored.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    && device != null && device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
            {
                connectionState = ConnectionState.CONNECTED;
            }
        }
    };

    // region IPC Communication

    private void sendCommand(DeviceCommand command, Bundle commandParametersBundle)
    {
        byte[] commandBytes = new byte[0];
        switch(command.getCommandCode())
        {
            case SEND_BEEP:
            case FORCE_STANDBY:
            case DELETE_BOND:
            case CANCEL_TEST:
            case START_TEST:
                commandBytes = new byte[]{command.getCommandCode().getId()};
                break;
            case SAVE_CALIBRATION:
                MotorCommand saveCalibrationCommand = (MotorCommand) command;
                commandBytes = new byte[]{saveCalibrationCommand.getCommandCode().getId(), saveCalibrationCommand.getMotor().getId()};
                break;
            case HANDLE_JIG:
                if(commandParametersBundle != null)
                {
                    int motorType = (Byte)commandParametersBundle.getSerializable("motor_type");
                    commandBytes = new byte[]{command.getCommandCode().getId(), (byte)motorType};
                }
                break;
            case SEND_DEBUG_COMMAND:
                if(commandParametersBundle != null)
                {
                    int debugRoutine = (Byte)commandParametersBundle.getSerializable("a1c_automated_debug_routine");
                    commandBytes = new byte[]{command.getCommandCode().getId(), (byte)debugRoutine};
                }
                break;
            case UPDATE_CALIBRATION:
                MotorCommand updateCalibrationCommand = (MotorCommand) command;
                if (commandParametersBundle != null)
                {
                    int motorSteps = (Integer)commandParametersBundle.getSerializable("steps");
                    byte motorDirection = (Byte)commandParametersBundle.getSerializable("motor_direction");
                    commandBytes = new byte[]{updateCalibrationCommand.getCommandCode().getId(), updateCalibrationCommand.getMotor().getId(), motorDirection, (byte)((motorSteps >> 8) & 0xFF), (byte)(motorSteps & 0xFF)};
                }
                break;
            case START_CALIBRATION:
                MotorCommand startCalibrationCommand = (MotorCommand) command;
                commandBytes = new byte[]{startCalibrationCommand.getCommandCode().getId(), startCalibrationCommand.getMotor().getId()};
                break;
            case UPDATE_DEVICE_ID:
                if(commandParametersBundle != null)
                {
                    int deviceId = (Integer)commandParametersBundle.getSerializable("device_id");
                    commandBytes = new byte[]{command.getCommandCode().getId(), (byte)((deviceId >> 8) & 0xFF), (byte)(deviceId & 0xFF)};
                }
                break;
            case GET_PARAMETER_VALUE:
                if(commandParametersBundle != null)
                {
                    byte parameterId = (Byte)commandParametersBundle.getSerializable("parameter_id");
                    commandBytes = new byte[]{command.getCommandCode().getId(), parameterId};
                }
                break;
            case SET_PARAMETER_VALUE:
                if(commandParametersBundle != null)
                {
                    byte parameterId = (Byte)commandParametersBundle.getSerializable("parameter_id");
                    int parameterValue = (Integer)commandParametersBundle.getSerializable("parameter_value");
                    commandBytes = new byte[]{command.getCommandCode().getId(), parameterId, (byte)((parameterValue >> 8) & 0xFF), (byte)(parameterValue & 0xFF)};
                }
                break;
            default:
                Log.e(TAG, "Unsupported BLE Command Type" + command.getCommandCode());
        }

        if (this.gatt != null) {
            writeToDevice(commandBytes);
        } else {
            Log.e(TAG, "Cannot send command since Bluetooth GATT is null");
        }
    }

    /**
     * Null until handleScanRecord has parsed an advertisement.
     */
    private DeviceConnection getDeviceRecord()
    {
        return deviceRecord;
    }

    private void logDeviceInfo() {
        if(deviceRecord != null)
        {
            AinaRunner.logMessage(AinaRunner.LogLevel.DEBUG, TAG,  "Aina2 Device #" + deviceRecord.getDeviceNumber() + ", FW v" + deviceRecord.getFirmwareVersion() + " Protocol v" + deviceRecord.getProtocolVersion());
        }
    }

    /**
     * Sent as message what 5 with the ScanResult as obj, and dropped when no client is set.
     */
    private void notifyScanResult(ScanResult result) {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, 5, result));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent as message what 7. Unlike sendUiUpdate, nothing is kept when no client is set.
     */
    private void notifyBleStatus(String status, double value) {
        Log.d(TAG, "notifyBLEStatus: " + status);
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, 7, Pair.create(status, value)));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Message what 3 carries a (title, value) Pair. Without a client messenger the update waits
     * for setMessenger.
     */
    private void sendUiUpdate(String updateTitle, double updateValue) {
        Log.d(TAG, "updateUI: " + updateTitle);
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, 3, Pair.create(updateTitle, updateValue)));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Only the latest undelivered update is kept. An earlier one is overwritten, as with
            // several onCreate errors before a client binds.
            undeliveredUpdate = Pair.create(updateTitle, updateValue);
        }

    }

    /**
     * All three guards return without logging. A write the stack refuses, for example while
     * another GATT operation is still pending, is only logged, and the outcome of an accepted
     * write arrives in onCharacteristicWrite.
     */
    private void writeToDevice(byte[] value) {
        if (gatt == null) {
            return;
        }

        if (writeCharacteristic == null) {
            return;
        }
        if ((writeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return;
        }
        writeCharacteristic.setValue(value);
        boolean success = gatt.writeCharacteristic(writeCharacteristic);
        if (!success)
        {
            Log.e(TAG, "Write Characteristic Failed");
        }
    }
    /**
     * Returns an empty list, not null, when the adapter is missing or no bonded name contains the
     * prefix.
     */
    public List<BluetoothDevice> getBondedAppDevices() {
        List<BluetoothDevice> bondedDevices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
        if(bluetoothAdapter != null) {
            Set<BluetoothDevice> adapterBondedDevices = bluetoothAdapter.getBondedDevices();
            if (adapterBondedDevices.size() > 0) {
                Iterator<BluetoothDevice> deviceIterator = adapterBondedDevices.iterator();

                while(deviceIterator.hasNext()) {
                    BluetoothDevice device = deviceIterator.next();
                    if (device.getName() != null && device.getName().contains(BLEService.DEVICE_NAME_PREFIX)) {
                        bondedDevices.add(device);
                    }
                }
            }

            return bondedDevices;
        }
        else
            Log.e(TAG, "Failed to initialize Bluetooth Adapter");

        return bondedDevices;
    }
    /**
     * Matches on the exact address string and returns null when no bonded device has it.
     */
    public BluetoothDevice findBondedDevice(String address) {
        Set<BluetoothDevice> adapterBondedDevices = this.bluetoothManager.getAdapter().getBondedDevices();
        if (adapterBondedDevices.size() > 0) {
            Iterator<BluetoothDevice> deviceIterator = adapterBondedDevices.iterator();

            while(deviceIterator.hasNext()) {
                BluetoothDevice device = deviceIterator.next();
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }

        return null;
    }
    /**
     * Searches the devices that BluetoothManager reports as connected for the GATT_SERVER profile,
     * and returns null when none has the address.
     */
    public BluetoothDevice findConnectedDevice(String address) {
        List<BluetoothDevice> connectedDevices = this.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        if (connectedDevices.size() > 0) {
            Iterator<BluetoothDevice> deviceIterator = connectedDevices.iterator();

            while(deviceIterator.hasNext()) {
                BluetoothDevice device = deviceIterator.next();
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * After 500 ms the client is told that scanning is on (what 6, true), whether or not the scan
     * actually starts. The scan itself is posted to the calling thread's looper, with no filters
     * and in low-latency mode. Each call that starts a scan schedules its own ten second timeout,
     * which reports not-found when the device is neither connected nor seen. The timeout does not
     * stop the scan.
     */
    public void startScan() {
        deviceFound = false;
        Handler enableHandler = new Handler();

        enableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (clientMessenger != null) {
                    try {
                        clientMessenger.send(Message.obtain(null, 6, true));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500L);

        if (connectionState != ConnectionState.CONNECTED) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    try {
                        BluetoothAdapter bluetoothAdapter = BLEService.this.bluetoothManager.getAdapter();
                        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
                            // No scan filters are set. Matching by name happens in scanCallback.
                            bluetoothLeScanner.startScan(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                            connectionState = ConnectionState.SCANNING;
                            scanHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (connectionState != ConnectionState.CONNECTED && !deviceFound) {
                                        String errorMessage = "";
                                        if (BLEService.this.bondedMode) {
                                            errorMessage = "ERROR_A1C_AUTOMATED_BONDED_DEVICE_NOT_FOUND";
                                        } else {
                                            errorMessage = "ERROR_A1C_AUTOMATED_ANY_DEVICE_NOT_FOUND";
                                        }
                                        BLEService.this.sendUiUpdate(errorMessage, -1.0D);
                                    }

                                }
                            }, 10000L);
                        } else {
                            sendUiUpdate("ERROR_BLE_NOT_ENABLED", -1.0D);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            stopScan();
        }

    }
    /**
     * Tells the client that scanning is off (what 6, false) even when no scan was running.
     * connectionState is left unchanged, so it can stay SCANNING.
     */
    public void stopScan() {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, 6, false));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BluetoothAdapter bluetoothAdapter = BLEService.this.bluetoothManager.getAdapter();
        if(bluetoothAdapter != null) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null && bluetoothAdapter.isEnabled())
                scanner.stopScan(scanCallback);
        }
    }

    public BLEService() {
    }

    /**
     * On each bind debugEnabled is taken from the extras, and it must be a Boolean whenever the
     * intent has extras. aclReceiver is registered once for each ACL action, and the single
     * unregisterReceiver call in onUnbind removes all three registrations.
     */
    @Override
    public IBinder onBind(Intent intent) {
        BLEBinder bleBinder = new BLEBinder();

        Bundle extras = intent.getExtras();
        debugEnabled = extras == null ? false: (Boolean)extras.get("a1c_automated_debug_enabled");

        // Receivers are registered on each bind (and rebind) and unregistered in onUnbind.
        registerReceiver(this.adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(this.bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        registerReceiver(this.aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(this.aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(this.aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        return bleBinder;
    }

    /**
     * A stored address that is still bonded sets bondedMode, then connects if the manager lists
     * the device as connected and scans otherwise. A stored address that is no longer bonded is
     * removed and leads to a normal scan. Without a stored address, a single matching bonded
     * device is connected and stored, more than one reports an error and stops, and none leads to
     * a scan. Updates sent here wait in undeliveredUpdate until setMessenger.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        scanHandler = new Handler();
        gattHandler = new Handler();

        preferences = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
        bondedDeviceAddress = preferences.getString("a1c_automated_bonded_device_address", "");

        // The app keeps at most one bonded device address.
        if (bondedDeviceAddress.length() > 0) {
            BluetoothDevice bondedDevice = this.findBondedDevice(bondedDeviceAddress);
            if (bondedDevice != null) {
                bondedMode = true;
                BluetoothDevice connectedDevice = findConnectedDevice(bondedDeviceAddress);
                device = connectedDevice;
                if (connectedDevice != null && gatt == null) {
                    connectDevice(connectedDevice);
                } else {
                    startScan();
                }
                return;
            }
            else
            {
                preferences = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("a1c_automated_bonded_device_address");
                editor.apply();
            }
        } else {
            List<BluetoothDevice> devices = this.getBondedAppDevices();
            if (devices.size() > 0) {
                if (devices.size() > 1) {
                    sendUiUpdate("ERROR_A1C_AUTOMATED_MULTIPLE_BONDED_DEVICES", -1.0D);
                    return;
                }
                BluetoothDevice bondedDevice = devices.get(0);
                if (gatt == null) {
                    // connectDevice then finds this client and calls connect() on it rather than
                    // opening a second one.
                    gatt = bondedDevice.connectGatt(getApplicationContext(), false, gattCallback);
                }
                this.connectDevice(bondedDevice);
                preferences = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("a1c_automated_bonded_device_address", bondedDevice.getAddress());
                editor.apply();
                bondedMode = true;
                return;
            }
        }

        // startScan only posts its work, so the scan starts after onCreate returns and sees
        // bondedMode already false.
        this.startScan();
        bondedMode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the scan first keeps scanCallback from firing on a destroyed service.
        stopScan();
        // Closing the client lets the link go as well.
        if (gatt != null) {
            gatt.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system does not recreate this service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        stopScan();
        unregisterReceiver(adapterStateReceiver);
        unregisterReceiver(bondStateReceiver);
        unregisterReceiver(aclReceiver);

        sendBroadcast(new Intent("android.action.service").putExtra("unBind", "Service Unbinded"));
        // Returning true makes the system call onRebind on the next bind instead of onBind. The
        // broadcast lets listeners in the app learn that the client has gone.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // Registers the receivers again, as onBind does.
        onBind(intent);
    }


    /**
     * In-process binder that gives a bound client direct calls into the service. Each call runs on
     * the caller's thread.
     */
    public class BLEBinder extends Binder {



        /**
         * General Methods
         *
         */
        public void setMessenger(Messenger messenger) {
            // Hands on the one update kept while no messenger was set, then clears it.
            clientMessenger = messenger;
            if (undeliveredUpdate != null) {
                sendUiUpdate(undeliveredUpdate.first, undeliveredUpdate.second);
                undeliveredUpdate = null;
            }
        }


        public void startScan() {
            BLEService.this.startScan();
        }
        public void stopScan() {
            BLEService.this.stopScan();
        }
        public void removeBond() {
            BLEService.this.unbondDevice();
        }

        /**
         * Aina2 Methods
         */
        public void forwardScanResult(ScanResult result){
            // The client's route back after a what 5 scan result. It passes through the bond-state
            // checks even in unbonded mode before any connect.
            BLEService.this.handleBondedScanResult(result);
        }

        public void sendCommand(DeviceCommand command, Bundle commandParametersBundle){
            BLEService.this.sendCommand(command, commandParametersBundle);
        }

        public DeviceConnection getSensorData() {
            return BLEService.this.getDeviceRecord();
        }

        public void startTest(){
            // Logs the firmware and protocol data from the last parsed advertisement, if any,
            // before the test starts.
            logDeviceInfo();
            DeviceCommand command = new DeviceCommand(DeviceCommand.CommandCode.START_TEST);
            sendCommand(command, null);
        }
        public void cancelTest(){
            DeviceCommand command = new DeviceCommand(DeviceCommand.CommandCode.CANCEL_TEST);
            sendCommand(command, null);
        }

        public void sendBeep(){
            DeviceCommand command = new DeviceCommand(DeviceCommand.CommandCode.SEND_BEEP);
            sendCommand(command, null);
        }

        public void sendDeleteBond(){
            DeviceCommand command = new DeviceCommand(DeviceCommand.CommandCode.DELETE_BOND);
            sendCommand(command, null);
        }
    }

    /**
     * Always stops the scan first. If the app expects a bond but the advertisement reports none,
     * it clears the stored address, leaves bonded mode and reports NOT_BONDED_APP_BONDED. If the
     * app expects no bond but the device reports one, it reports BONDED_APP_NOT_BONDED. Only the
     * matching cases go on to handleScanRecord.
     */
    public void handleBondedScanResult(ScanResult scanResult){
        stopScan();
        DeviceConnection record = new DeviceConnection(scanResult.getScanRecord());
        deviceBonded = record.isBonded();
        if (bondedMode) {
            if (!deviceBonded) {
                this.device = scanResult.getDevice();
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("a1c_automated_bonded_device_address");
                editor.apply();
                bondedMode = false;
                sendUiUpdate("ERROR_A1C_AUTOMATED_NOT_BONDED_APP_BONDED", -1.0D);
                return;
            }
        } else if (deviceBonded) {
            sendUiUpdate("ERROR_A1C_AUTOMATED_BONDED_APP_NOT_BONDED", -1.0D);
            return;
        }

        handleScanRecord(scanResult);
    }
}
