package app.main;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;

/**
 * Results of a "bluetooth.startLeScan": each device seen is sent to the page as the event
 * "bluetoothLeScanResult"; a failed scan answers the request, or once it was answered, becomes a
 * "bluetoothLeScanError" event (NativeStoreReview.fail).
 */
public final class BleScanCallback extends ScanCallback {
    public final NativeStoreReview response;

    public BleScanCallback(NativeStoreReview response) {
        this.response = response;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        try {
            ((BluetoothNfcBridge) response.context).dispatcher.controller.emit("bluetoothLeScanResult", new JSONObject()
                    .put("name", device.getName() == null ? "" : device.getName())
                    .put("address", device.getAddress()).put("rssi", result.getRssi()));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        response.fail("BLUETOOTH_ERROR", "BLE scan failed (code " + errorCode + ").");
    }
}
