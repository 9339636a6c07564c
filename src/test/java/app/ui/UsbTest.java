/*
 * Drives the page's printer, serial and usb calls against Robolectric's shadow UsbManager with one
 * printer attached. Each test adds the device to the shadow without permission and calls the page.
 * It then answers the page's permission request by sending the grant broadcast the page listens
 * for. One test follows the granted path from listing through printing to disconnecting; the other
 * checks a denied grant, an unknown device id and a write with nothing connected.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** USB, serial and printer calls against Robolectric's UsbManager with one printer plugged in. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    static final String GRANT = "appbuilder.usb.USB_PERMISSION";

    /**
     * UsbDevice has no public constructor, so its hidden Builder is called by reflection. The
     * device has one configuration holding one interface with one endpoint; address 0x01 has the
     * direction bit clear (OUT) and attribute 2 is a bulk transfer.
     */
    static UsbDevice printer() throws Exception {
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, "print", 7, 1, 2);
        iface.setEndpoints(new Parcelable[] {out});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new Parcelable[] {iface});
        Object builder = ReflectionHelpers.callConstructor(Class.forName("android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x04b8),
                ClassParameter.from(int.class, 0x0202), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Epson"), ClassParameter.from(String.class, "TM"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {config}),
                ClassParameter.from(String.class, "S1"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        // The builder's build method needs a serial reader, so a proxy whose every method returns
        // null is passed.
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object serial = java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader}, (p, m, a) -> null);
        return ReflectionHelpers.callInstanceMethod(builder, "build", ClassParameter.from(reader, serial));
    }

    /**
     * getJSONObject throws when the reply has no data object, so an error reply fails the test
     * here rather than at a later assertion.
     */
    static JSONObject data(Page page, String method, JSONObject payload) throws Exception {
        JSONObject reply = page.call(method, payload);
        return reply.getJSONObject("data");
    }

    /**
     * Plays the system's answer to the permission request: the GRANT action limited to this
     * package, carrying the device and the granted flag. idle() runs the looper so the receiver
     * handles the broadcast before the next page call.
     */
    static void answerPermission(Page page, UsbDevice device, boolean granted) {
        page.activity.sendBroadcast(new Intent(GRANT).setPackage(page.activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        page.idle();
    }

    @Test
    public void printerConnectsAfterTheUserGrantsPermissionAndPrints() throws Exception {
        Page page = Page.start();
        UsbManager usb = (UsbManager) page.activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = printer();
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        JSONObject list = data(page, "printer.listDevices", null);
        assertEquals(1, list.getInt("count"));
        int id = list.getJSONArray("devices").getJSONObject(0).getInt("deviceId");

        // Without permission, connect only asks for it and reports permission_pending.
        assertEquals("permission_pending", data(page, "printer.connect", new JSONObject().put("deviceId", id)).getString("state"));
        // FLAG_NO_CREATE gives null unless a matching PendingIntent already exists, so a non-null
        // result shows the page asked with request code equal to the device id and the GRANT
        // action.
        PendingIntent request = PendingIntent.getBroadcast(page.activity, id,
                new Intent(GRANT).setPackage(page.activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(request);
        assertFalse("UsbManager must be able to add the grant extras", request.isImmutable());

        // The shadow must report the permission as held before the broadcast, or the page would
        // still see the device as unpermitted.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        answerPermission(page, device, true);
        JSONObject status = data(page, "printer.status", null);
        assertEquals(status.toString(), "connected", status.getString("state"));
        assertEquals("printer", status.getString("kind"));
        // "hello" is 5 bytes, so 5 written bytes means the whole text reached the endpoint.
        assertEquals(5, data(page, "printer.print", new JSONObject().put("text", "hello")).getInt("writtenBytes"));
        assertEquals("idle", data(page, "printer.disconnect", null).getString("state"));
    }

    @Test
    public void deniedPermissionUnknownDevicesAndUnconnectedWritesAreReported() throws Exception {
        Page page = Page.start();
        UsbManager usb = (UsbManager) page.activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = printer();
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        // A baud rate of 100 comes back as 300, even while permission is still pending.
        JSONObject pending = data(page, "serial.open", new JSONObject().put("deviceId", device.getDeviceId()).put("baudRate", 100));
        assertEquals(300, pending.getInt("baudRate"));
        answerPermission(page, device, false);
        JSONObject status = data(page, "serial.status", null);
        assertEquals("error", status.getString("state"));
        assertEquals("USB_PERMISSION_DENIED", status.getString("error"));

        // No attached device has id 999; DialogsTest.code reads the error code from the reply.
        assertEquals("NATIVE_ERROR", DialogsTest.code(page.call("usb.connect", new JSONObject().put("deviceId", 999))));
        // Nothing is connected here, so the write is refused.
        assertEquals("NATIVE_ERROR", DialogsTest.code(page.call("usb.write", new JSONObject().put("text", "x"))));
    }
}
