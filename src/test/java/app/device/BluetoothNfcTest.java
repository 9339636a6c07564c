/*
 * Drives the bluetooth.* and nfc.* bridge methods against Robolectric's Bluetooth and NFC shadows,
 * checking both direct replies and the events pushed to the page. Each test declares the hardware
 * feature through start() before the page exists. The Bluetooth tests grant permissions and enable
 * the shadow adapter before the calls that must succeed. Adapter callbacks and broadcasts are
 * fired by hand, and page.idle() runs the queued work before events or deferred replies are read.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.nfc.NfcAdapter;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

/** bluetooth.* and nfc.* on Robolectric's adapters. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothNfcTest {
    /**
     * Goes through BluetoothManager so the test holds the same adapter whose shadow it enables and
     * feeds devices into.
     */
    static BluetoothAdapter adapter(Page page) {
        return page.activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Returns the error code of a failed reply, or the whole reply text when the error object has
     * no code, so a failed assertion shows what came back; a reply with no error object makes
     * getJSONObject throw.
     */
    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").optString("code", reply.toString());
    }

    /**
     * The feature is registered on the package manager before Page.start(), so it is already
     * present when the page starts.
     */
    static Page start(String feature) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        return Page.start();
    }

    @Test
    public void leScanSendsDevicesToThePage() throws Exception {
        Page page = start(android.content.pm.PackageManager.FEATURE_BLUETOOTH);
        // Before BLUETOOTH_SCAN and BLUETOOTH_CONNECT are granted, the scan is refused with
        // PERMISSION_REQUIRED.
        assertEquals("PERMISSION_REQUIRED", code(page.call("bluetooth.startLeScan", null)));
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter(page)).setEnabled(true);
        assertTrue(page.call("bluetooth.startLeScan", null).getJSONObject("data").getBoolean("started"));
        // The shadow scanner keeps the callback the app registered, and the test calls that
        // callback directly to simulate scan results.
        ScanCallback callback = shadowOf(adapter(page).getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // One device with no scan record, rssi -40 and timestamp 0; both the address and the rssi
        // must reach the page event.
        callback.onScanResult(1, new ScanResult(adapter(page).getRemoteDevice("00:11:22:33:44:55"), null, -40, 0));
        page.idle();
        JSONObject found = page.events("bluetoothLeScanResult").get(0);
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        assertEquals(-40, found.getInt("rssi"));
        // Scanner error code 2 reaches the page as a bluetoothLeScanError event carrying
        // BLUETOOTH_ERROR.
        callback.onScanFailed(2);
        page.idle();
        assertEquals("BLUETOOTH_ERROR", page.events("bluetoothLeScanError").get(0).getJSONObject("error").getString("code"));
        assertTrue(page.call("bluetooth.stopLeScan", null).getJSONObject("data").getBoolean("stopped"));
        // Stopping must unregister the callback, leaving the shadow scanner with none.
        assertTrue(shadowOf(adapter(page).getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pairedDevicesAreListed() throws Exception {
        Page page = start(android.content.pm.PackageManager.FEATURE_BLUETOOTH);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter(page)).setEnabled(true);
        // Exactly one bonded device, so getPairedDevices is expected to list it at index 0.
        shadowOf(adapter(page)).setBondedDevices(java.util.Set.of(adapter(page).getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        JSONObject status = page.call("bluetooth.isEnabled", null).getJSONObject("data");
        assertTrue(status.getBoolean("enabled"));
        assertEquals("AA:BB:CC:DD:EE:FF", page.call("bluetooth.getPairedDevices", null).getJSONObject("data")
                .getJSONArray("devices").getJSONObject(0).getString("address"));
    }

    @Test
    public void discoveryReportsFoundDevices() throws Exception {
        Page page = start(android.content.pm.PackageManager.FEATURE_BLUETOOTH);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter(page)).setEnabled(true);
        page.tap();
        assertTrue(page.call("bluetooth.startDiscovery", null).getJSONObject("data").getBoolean("started"));
        // ACTION_FOUND is broadcast by hand, as the system would during discovery, with the device
        // in EXTRA_DEVICE.
        page.activity.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, adapter(page).getRemoteDevice("01:02:03:04:05:06")));
        page.idle();
        assertEquals("01:02:03:04:05:06", page.events("bluetoothDeviceFound").get(0).getString("address"));
        page.call("bluetooth.stopDiscovery", null);
        // A device found after stopDiscovery must not produce an event, so the count stays at one.
        page.activity.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, adapter(page).getRemoteDevice("01:02:03:04:05:07")));
        page.idle();
        assertEquals(1, page.events("bluetoothDeviceFound").size());
    }

    @Test
    public void nfcReadWaitsForATagAndCanBeCancelled() throws Exception {
        // Set before the page starts so NfcAdapter.getDefaultAdapter returns an adapter rather
        // than reporting no hardware.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Page page = start(android.content.pm.PackageManager.FEATURE_NFC);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(page.activity);
        shadowOf(nfc).setEnabled(true);
        // send() returns the request id without waiting, leaving the read pending; its reply is
        // fetched later with reply(read).
        String read = page.send("nfc.readNdef", null);
        assertTrue(shadowOf(nfc).isInReaderMode());
        // Only one read may be pending at a time, so a second one is refused at once.
        assertEquals("OPERATION_IN_PROGRESS", code(page.call("nfc.readNdef", null)));
        shadowOf(nfc).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        page.idle();
        // Discovering the mock tag settles the pending read with NFC_ERROR, and reader mode is
        // switched off afterwards.
        assertEquals("NFC_ERROR", code(page.reply(read)));
        assertFalse(shadowOf(nfc).isInReaderMode());
        String again = page.send("nfc.readNdef", null);
        // Cancelling answers both requests: cancel reports cancelled and the pending read ends
        // with USER_CANCELLED.
        assertTrue(page.call("nfc.cancel", null).getJSONObject("data").getBoolean("cancelled"));
        assertEquals("USER_CANCELLED", code(page.reply(again)));
        // Text one character over 4096 is rejected as INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(page.call("nfc.writeNdef", new JSONObject().put("text", "x".repeat(4097)))));
    }
}
