/*
 * Parses the manufacturer-specific bytes of a BLE scan record once, when the object is
 * constructed, and keeps them in a fixed byte array. Each getter then reads fixed offsets from
 * that array as unsigned values. A null record, missing manufacturer data or a short payload never
 * throws: absent bytes read as zero, so a truncated advertisement gives zeros for its later
 * fields.
 */
package connection;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

/**
 * What the A1C analyzer advertises about itself, read from the manufacturer specific data of its
 * BLE scan record (the first entry, whatever its company id). Byte layout, missing bytes read 0:
 * <pre>
 *  0     protocol version
 *  1     status code: 255 ready, 1 battery low, 2 tray lid open, 3 trash bin open,
 *        4 tray lid and trash bin open, any other a malfunction code
 *  2     calibration status: 0 not calibrated
 *  3     bond flag: 1 when the analyzer is bonded to a phone
 *  4-5   device number, big-endian, unsigned
 *  6-8   firmware version: major, minor, patch
 * </pre>
 */
public class DeviceConnection {
    private final byte[] data;

    public DeviceConnection(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerData =
                scanRecord == null ? null : scanRecord.getManufacturerSpecificData();
        // Only the first SparseArray entry is kept, and entries for other company ids are ignored.
        data = manufacturerData == null || manufacturerData.size() == 0
                ? new byte[0] : manufacturerData.valueAt(0);
    }

    private int unsignedByte(int index) {
        return index < data.length ? data[index] & 0xFF : 0;
    }

    public short getProtocolVersion() {
        return (short) unsignedByte(0);
    }

    public int getStatusCode() {
        return unsignedByte(1);
    }

    public int getCalibrationStatus() {
        return unsignedByte(2);
    }

    public boolean isBonded() {
        return unsignedByte(3) == 1;
    }

    public int getDeviceNumber() {
        // For example, bytes 0x01 and 0x2C give 256 + 44 = 300.
        return (unsignedByte(4) << 8) + unsignedByte(5);
    }

    public String getFirmwareVersion() {
        return unsignedByte(6) + "." + unsignedByte(7) + "." + unsignedByte(8);
    }
}
