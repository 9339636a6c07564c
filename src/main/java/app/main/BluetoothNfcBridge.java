/*
 * Routes "bluetooth." and "nfc." RPC methods to Android Bluetooth and NFC APIs and answers each
 * through the request's PluginResultHandler with a NativeResponse success or error. handle
 * dispatches by method name. Classic discovery and paired-device listing go through helper
 * methods, which first check the app's capability config and the "bluetooth" permission status. LE
 * scanning keeps its scanner and callback on the shared scanSession object, and NFC reads and
 * writes go through the nfcSession built in the constructor. A receiver for ACTION_FOUND
 * broadcasts is registered once by startDiscovery and unregistered by stopDiscovery.
 */
package app.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

import app.bridge.NativeResponse;
import androidx.core.content.ContextCompat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BluetoothNfcBridge implements NativeCapabilityHandler {

  public final MainActivity context;
  public final AppNativeConfig config;
  public final PermissionBridge permissions;
  public final WebRequestForwarder dispatcher;
  /**
   * Holds LE scan state: the scanner in its callback field and the active BleScanCallback in its
   * context field, so stopScan and later scans can reach them.
   */
  public final NativeStoreReview scanSession;
  public final NfcSession nfcSession;
  /**
   * Non-null only while registered for ACTION_FOUND; startDiscovery registers it once and
   * stopDiscovery unregisters and clears it.
   */
  public MultiEventReceiver foundReceiver;

  public BluetoothNfcBridge(
      MainActivity context,
      AppNativeConfig config,
      PermissionBridge permissions,
      WebRequestForwarder dispatcher) {
    this.context = context;
    this.config = config;
    this.permissions = permissions;
    this.dispatcher = dispatcher;
    scanSession = new NativeStoreReview(context);
    NfcSession nfc = new NfcSession();
    nfc.activity = context;
    // getDefaultAdapter returns null on devices without NFC, so the session may hold a null
    // adapter.
    nfc.adapter = NfcAdapter.getDefaultAdapter(context);
    nfcSession = nfc;
  }

  @Override
  public final boolean canHandle(String method) {
    // Prefix match only; an unknown method under either prefix reaches handle's default branch and
    // gets CAPABILITY_UNAVAILABLE.
    return method.startsWith("bluetooth.") || method.startsWith("nfc.");
  }

  @Override
  public final void handle(RpcRequest request, PluginResultHandler result) throws JSONException {
    String method = request.method;
    NativeStoreReview scanSession = this.scanSession;
    MainActivity context = this.context;
    NfcSession nfcSession = this.nfcSession;
    switch (method) {
      // Both methods return the same payload; "enabled" is true only when the feature exists, no
      // runtime permission is missing and the adapter reports enabled.
      case "bluetooth.isSupported":
      case "bluetooth.isEnabled":
        try {
          boolean supported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
          // BLUETOOTH_CONNECT is a runtime permission from Android 12 (API S) on; below that
          // permissionRequired is always false.
          boolean permissionRequired = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
              && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
          JSONObject payload = new JSONObject().put("supported", supported).put("permissionRequired", permissionRequired);
          // The adapter is not touched without the connect permission; when the feature is missing
          // or the permission is not granted, enabled is reported as false.
          if (supported && !permissionRequired) {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            payload.put("enabled", adapter != null && adapter.isEnabled());
          } else {
            payload.put("enabled", false);
          }
          result.onResult(NativeResponse.success(payload));
        } catch (Exception error) {
          result.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Bluetooth status is unavailable on this device.", true));
        }
        break;
      case "bluetooth.getPairedDevices":
        listPairedDevices(result);
        break;
      case "bluetooth.startDiscovery":
        startDiscovery(result);
        break;
      case "bluetooth.stopDiscovery":
        stopDiscovery();
        result.onResult(NativeResponse.success(new JSONObject()));
        break;
      case "bluetooth.startLeScan": {
        // Shared with the scan response so that only one reply is sent for this request.
        AtomicBoolean responded = new AtomicBoolean();
        NativeStoreReview scanResponse = new NativeStoreReview(this, responded, result);
        // The permission checks and system service lookup use the host stored in
        // scanSession.guard; the cast assumes it holds a MainActivity.
        Context host = (MainActivity) scanSession.guard;
        int sdk = Build.VERSION.SDK_INT;
        // On Android 12+ both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted, checked in
        // that order, so a missing scan permission is reported first.
        if (sdk >= Build.VERSION_CODES.S
            && host.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
          scanResponse.fail("PERMISSION_REQUIRED", "Bluetooth scan permission is required.");
        } else if (sdk >= Build.VERSION_CODES.S
            && host.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          scanResponse.fail("PERMISSION_REQUIRED", "Bluetooth connect permission is required.");
        } else {
          BluetoothManager manager = (BluetoothManager) host.getSystemService(Context.BLUETOOTH_SERVICE);
          BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
          if (adapter == null || !adapter.isEnabled()) {
            scanResponse.fail("BLUETOOTH_UNAVAILABLE", "Bluetooth is unavailable or disabled.");
            break;
          }
          // Any scan left by an earlier request is stopped before the new scanner replaces
          // scanSession.callback.
          scanSession.stopScan();
          // The scanner is stored and null-checked in one step; getBluetoothLeScanner can return
          // null, for example when Bluetooth is off.
          if ((scanSession.callback = adapter.getBluetoothLeScanner()) == null) {
            scanResponse.fail("BLUETOOTH_UNAVAILABLE", "BLE scanner is unavailable.");
            break;
          }
          BleScanCallback callback = new BleScanCallback(scanResponse);
          // Stored so that stopScan can later reach the callback passed to startScan.
          scanSession.context = callback;
          try {
            ((BluetoothLeScanner) scanSession.callback).startScan(callback);
          } catch (SecurityException error) {
            // A failed start is rolled back with stopScan so scanSession does not keep a scanner
            // that never started.
            scanSession.stopScan();
            scanResponse.fail("PERMISSION_REQUIRED", "Bluetooth scan permission is required.");
            break;
          } catch (IllegalStateException error) {
            scanSession.stopScan();
            scanResponse.fail("BLUETOOTH_UNAVAILABLE", "Bluetooth is unavailable or disabled.");
            break;
          }
          // The success reply is sent only if scanResponse has not already claimed the flag, so an
          // earlier failure reported through it stays the single reply.
          if (responded.compareAndSet(false, true)) {
            try {
              result.onResult(NativeResponse.success(new JSONObject().put("started", true)));
            } catch (Exception error) {
              result.onResult(NativeResponse.error("NATIVE_ERROR", "BLE scan could not start.", true));
            }
          }
        }
        break;
      }
      case "bluetooth.stopLeScan":
        // Replies stopped: true whether or not a scan was running.
        scanSession.stopScan();
        result.onResult(NativeResponse.success(new JSONObject().put("stopped", true)));
        break;
      case "nfc.isSupported":
      case "nfc.isEnabled":
        try {
          // A null adapter means the device has no NFC, which gives supported false and enabled
          // false.
          NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
          result.onResult(NativeResponse.success(new JSONObject()
              .put("supported", adapter != null).put("enabled", adapter != null && adapter.isEnabled())));
        } catch (Exception error) {
          result.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "NFC status is unavailable on this device.", true));
        }
        break;
      case "nfc.readNdef":
        // The false flag and null message select a read session; writes pass true and the message
        // to write.
        nfcSession.startSession(new CredentialCallback(result, 0), false, null);
        break;
      case "nfc.writeNdef":
        String value = request.payload.optString("text", "");
        CredentialCallback writeCallback = new CredentialCallback(result, 0);
        // Text comes from the payload's "text" key (default ""), and at most 4096 characters are
        // accepted; longer text skips the session and gets INVALID_ARGUMENT.
        if (value != null && value.length() <= 4096) {
          try {
            nfcSession.startSession(writeCallback, true,
                new NdefMessage(new NdefRecord[] {NdefRecord.createTextRecord("", value)}));
          } catch (Exception error) {
            // Building the text record or starting the session can throw; either case is reported
            // as INVALID_ARGUMENT through the write callback's handler.
            writeCallback.callback.onResult(NativeResponse.error("INVALID_ARGUMENT", "NFC message is invalid.", true));
          }
          break;
        }
        result.onResult(NativeResponse.error("INVALID_ARGUMENT", "NFC text is required and must be at most 4096 characters.", true));
        break;
      case "nfc.cancel":
        nfcSession.cancel();
        result.onResult(NativeResponse.success(new JSONObject().put("cancelled", true)));
        break;
      default:
        result.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
    }
  }

  public final void startDiscovery(PluginResultHandler result) {
    MainActivity context = this.context;
    // Checks run in this order: the "bluetooth.classic" capability, then permission status, then
    // whether the adapter is present and enabled.
    if (!config.isCapabilityEnabled("bluetooth.classic")) {
      result.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Bluetooth Classic is not enabled for this app.", true));
      return;
    }
    if (!"granted".equals(permissions.checkStatus("bluetooth"))) {
      // Without a "granted" status the request is handed to ensureGranted with a
      // BluetoothDeviceTask tagged 0, and this call returns without replying itself.
      permissions.ensureGranted("bluetooth", new BluetoothDeviceTask(this, result, 0), result);
      return;
    }
    try {
      BluetoothManager manager = context.getSystemService(BluetoothManager.class);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        result.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Bluetooth is unavailable or disabled.", true));
        return;
      }
      // Registered only on the first call after construction or after stopDiscovery, so repeated
      // starts do not add duplicate receivers.
      if (foundReceiver == null) {
        foundReceiver = new MultiEventReceiver(0, this);
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
      }
      // Cancelling first ends any running discovery so that startDiscovery begins a fresh one; the
      // reply's "started" is startDiscovery's own boolean.
      adapter.cancelDiscovery();
      result.onResult(NativeResponse.success(new JSONObject().put("started", adapter.startDiscovery())));
    } catch (SecurityException error) {
      result.onResult(NativeResponse.error("PERMISSION_DENIED", "Bluetooth permission was denied.", true));
    } catch (Exception error) {
      result.onResult(NativeResponse.error("NATIVE_ERROR", "Bluetooth discovery could not start.", true));
    }
  }

  public final void listPairedDevices(PluginResultHandler result) {
    MainActivity context = this.context;
    if (!config.isCapabilityEnabled("bluetooth.classic")) {
      result.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Bluetooth Classic is not enabled for this app.", true));
      return;
    }
    if (!"granted".equals(permissions.checkStatus("bluetooth"))) {
      // Same gating as startDiscovery, but the deferred task is tagged 1.
      permissions.ensureGranted("bluetooth", new BluetoothDeviceTask(this, result, 1), result);
      return;
    }
    try {
      BluetoothManager manager = context.getSystemService(BluetoothManager.class);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      // Unlike discovery, a disabled adapter is not rejected here; only a missing adapter is.
      if (adapter == null) {
        result.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Bluetooth is not supported on this device.", true));
        return;
      }
      JSONArray devices = new JSONArray();
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        // A null device name is sent as "", and type is the integer from getType.
        devices.put(new JSONObject().put("name", device.getName() == null ? "" : device.getName())
            .put("address", device.getAddress()).put("type", device.getType()));
      }
      result.onResult(NativeResponse.success(new JSONObject().put("devices", devices)));
    } catch (SecurityException error) {
      result.onResult(NativeResponse.error("PERMISSION_DENIED", "Bluetooth permission was denied.", true));
    } catch (Exception error) {
      result.onResult(NativeResponse.error("NATIVE_ERROR", "Paired Bluetooth devices could not be read.", true));
    }
  }

  public final void stopDiscovery() {
    MainActivity context = this.context;
    // Errors from cancelling are ignored so the receiver is still unregistered below.
    try {
      BluetoothManager manager = context.getSystemService(BluetoothManager.class);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      if (adapter != null) {
        adapter.cancelDiscovery();
      }
    } catch (Exception ignored) {
    }
    // Unregister failures are ignored and the field is cleared either way, so the next
    // startDiscovery registers a new receiver.
    if (foundReceiver != null) {
      try {
        context.unregisterReceiver(foundReceiver);
      } catch (Exception ignored) {
      }
      foundReceiver = null;
    }
  }
}
