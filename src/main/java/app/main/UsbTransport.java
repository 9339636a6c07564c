/*
 * Exposes one USB device to JSON calls as a usb, serial or printer transport. handle, synchronized
 * on the instance, routes each method name to listing, connecting, writing, closing or status.
 * connect finds the device by id and either requests permission through a broadcast to the
 * registered MultiEventReceiver, or opens it. open claims the first interface with a bulk OUT
 * endpoint and sets line coding for serial CDC interfaces, writeBytes sends whole payloads there,
 * and statusJson builds replies from the shared state fields.
 */
package app.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State moves from idle to permission_pending or connected, and disconnect returns it to idle.
 * connect and open hold the lock only when reached through handle.
 */
public final class UsbTransport {
    public final Context context;
    public final UsbManager usbManager;
    public String transport = "usb";
    public String state = "idle";
    public String lastError = "";
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface iface;
    public UsbEndpoint endpoint;
    public int baudRate = 9600;

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
     * reach it.
     */
    public UsbTransport(final MainActivity activity) {
        this.context = activity.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final BroadcastReceiver receiver = new MultiEventReceiver(1, this);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter("appbuilder.usb.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter("appbuilder.usb.USB_PERMISSION"));
        }
    }

    /**
     * dataBase64 takes precedence over text, which is sent as UTF-8; the result must be 1 to 65536
     * bytes, so text "hi" gives 2 bytes and an empty payload throws, as does invalid Base64.
     */
    public static byte[] decodePayload(final JSONObject payload) {
        final String base64 = payload.optString("dataBase64", "");
        final byte[] bytes = base64.isEmpty()
                ? payload.optString("text", "").getBytes(StandardCharsets.UTF_8)
                : Base64.decode(base64, Base64.DEFAULT);
        if (bytes.length == 0 || bytes.length > 65536) {
            throw new IllegalArgumentException("USB payload size is invalid.");
        }
        return bytes;
    }

    /**
     * The device is matched by id in the current device list; a missing or negative id throws
     * before any state changes.
     */
    public final JSONObject connect(final String kind, final JSONObject request) throws JSONException {
        final int deviceId = request.optInt("deviceId", -1);
        if (deviceId < 0) {
            throw new IllegalArgumentException("deviceId is required.");
        }
        final Collection<UsbDevice> devices = usbManager.getDeviceList().values();
        UsbDevice target = null;
        for (UsbDevice candidate : devices) {
            if (candidate.getDeviceId() == deviceId) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("USB device was not found.");
        }
        transport = kind;
        // Clamps baud to 300..4,000,000: a request of 100 becomes 300, 5,000,000 becomes
        // 4,000,000, and a missing value gives 9600. It is stored even when permission is still
        // pending.
        baudRate = Math.max(300, Math.min(4000000, request.optInt("baudRate", 9600)));
        if (!usbManager.hasPermission(target)) {
            state = "permission_pending";
            lastError = "";
            // setPackage keeps the broadcast inside this app. Using deviceId as the request code
            // gives each device its own PendingIntent. FLAG_MUTABLE lets UsbManager add the device
            // and grant extras that MultiEventReceiver reads.
            final Intent permissionIntent = new Intent("appbuilder.usb.USB_PERMISSION")
                    .setPackage(context.getPackageName());
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, deviceId, permissionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(target, pendingIntent);
            // device is still unset here, so the reply carries permission_pending with no
            // deviceId.
            return statusJson();
        }
        open(target, kind, baudRate);
        return statusJson();
    }

    public final synchronized void disconnect() {
        // A failed release is ignored so the connection is still closed; lastError is left as it
        // was.
        if (connection != null && iface != null) {
            try {
                connection.releaseInterface(iface);
            } catch (final Exception ignored) {
            }
        }
        if (connection != null) {
            connection.close();
        }
        device = null;
        connection = null;
        iface = null;
        endpoint = null;
        state = "idle";
    }

    /**
     * Holding the instance lock here also serializes connect and open with disconnect and
     * writeBytes; an unknown method name throws IllegalArgumentException.
     */
    public final synchronized JSONObject handle(final String method, final JSONObject payload) throws JSONException {
        if (usbManager == null) {
            throw new IllegalStateException("USB host is unavailable.");
        }
        switch (method) {
            case "usb.listDevices":
            case "printer.listDevices":
                return listDevices();
            case "usb.connect":
                return connect("usb", payload);
            case "serial.open":
                return connect("serial", payload);
            case "printer.connect":
                return connect("printer", payload);
            case "usb.write":
            case "serial.write":
            case "printer.print":
                return writeBytes(decodePayload(payload));
            case "usb.disconnect":
            case "serial.close":
            case "printer.disconnect":
                disconnect();
                return statusJson();
            case "usb.status":
            case "serial.status":
            case "printer.status":
                return statusJson();
            default:
                throw new IllegalArgumentException("Unsupported USB transport method.");
        }
    }

    /**
     * Null manufacturer and product names are reported as empty strings.
     */
    public final JSONObject listDevices() throws JSONException {
        final JSONArray devices = new JSONArray();
        final Collection<UsbDevice> values = usbManager.getDeviceList().values();
        for (final UsbDevice entry : values) {
            devices.put(new JSONObject()
                    .put("deviceId", entry.getDeviceId())
                    .put("vendorId", entry.getVendorId())
                    .put("productId", entry.getProductId())
                    .put("deviceClass", entry.getDeviceClass())
                    .put("deviceSubclass", entry.getDeviceSubclass())
                    .put("deviceProtocol", entry.getDeviceProtocol())
                    .put("interfaceCount", entry.getInterfaceCount())
                    .put("permissionGranted", usbManager.hasPermission(entry))
                    .put("manufacturerName", entry.getManufacturerName() == null ? "" : entry.getManufacturerName())
                    .put("productName", entry.getProductName() == null ? "" : entry.getProductName()));
        }
        return new JSONObject().put("devices", devices).put("count", devices.length());
    }

    /**
     * disconnect runs first, so any earlier connection is dropped even if this open then fails.
     */
    public final void open(final UsbDevice target, final String kind, final int requestedBaudRate) {
        disconnect();
        connection = usbManager.openDevice(target);
        if (connection == null) {
            throw new IllegalStateException("USB device could not be opened.");
        }
        UsbInterface selectedInterface = null;
        UsbEndpoint selectedEndpoint = null;
        // Takes the first interface holding any bulk endpoint that is not IN; within it the last
        // such endpoint wins, since the inner loop does not stop at a match.
        for (int interfaceIndex = 0; interfaceIndex < target.getInterfaceCount(); interfaceIndex++) {
            final UsbInterface candidate = target.getInterface(interfaceIndex);
            for (int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); endpointIndex++) {
                final UsbEndpoint endpointCandidate = candidate.getEndpoint(endpointIndex);
                if (endpointCandidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpointCandidate.getDirection() != UsbConstants.USB_DIR_IN) {
                    selectedInterface = candidate;
                    selectedEndpoint = endpointCandidate;
                }
            }
            if (selectedEndpoint != null) {
                break;
            }
        }
        if (selectedInterface == null || selectedEndpoint == null
                || !connection.claimInterface(selectedInterface, true)) {
            disconnect();
            throw new IllegalStateException("No writable USB bulk interface was found.");
        }
        device = target;
        iface = selectedInterface;
        endpoint = selectedEndpoint;
        transport = kind;
        baudRate = requestedBaudRate;
        // Interface classes 2 and 10 are the USB communications and CDC data classes.
        if ("serial".equals(kind) && (selectedInterface.getInterfaceClass() == 2
                || selectedInterface.getInterfaceClass() == 10)) {
            // Seven-byte CDC line coding: rate as a little-endian int, then one stop bit, no
            // parity and 8 data bits; 9600 gives 80 25 00 00 00 00 08.
            final byte[] lineCoding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(requestedBaudRate).put((byte) 0).put((byte) 0).put((byte) 8).array();
            // Request type 0x21 is a host-to-device class request to the interface and 0x20 is
            // SET_LINE_CODING, with a 2000 ms timeout.
            connection.controlTransfer(0x21, 0x20, 0, selectedInterface.getId(), lineCoding, lineCoding.length, 2000);
        }
        state = "connected";
        lastError = "";
    }

    public final JSONObject statusJson() throws JSONException {
        final JSONObject result = new JSONObject()
                .put("state", state)
                .put("kind", transport)
                .put("baudRate", baudRate);
        // Device ids appear only while a device is open.
        if (device != null) {
            result.put("deviceId", device.getDeviceId())
                    .put("vendorId", device.getVendorId())
                    .put("productId", device.getProductId());
        }
        if (!lastError.isEmpty()) {
            result.put("error", lastError);
        }
        return result;
    }

    public final synchronized JSONObject writeBytes(final byte[] data) throws JSONException {
        // Writing needs an open connection, a chosen endpoint and the connected state.
        if (connection == null || endpoint == null || !"connected".equals(state)) {
            throw new IllegalStateException("USB transport is not connected.");
        }
        final int written = connection.bulkTransfer(endpoint, data, data.length, 5000);
        // bulkTransfer returns the count sent or a negative value on error, so a short write or a
        // failure both throw while the state stays connected.
        if (written != data.length) {
            throw new IllegalStateException("USB write was incomplete.");
        }
        return new JSONObject().put("writtenBytes", written).put("kind", transport).put("state", state);
    }
}
