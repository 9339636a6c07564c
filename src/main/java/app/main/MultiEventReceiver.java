/*
 * One broadcast receiver whose mode decides what owner is and how each intent is handled. Mode 0
 * forwards each discovered Bluetooth device to the bridge's event emitter as a
 * bluetoothDeviceFound event. Mode 1 answers a USB permission request by opening the device on the
 * transport, or by recording an error state on it. The default branch treats owner as a
 * WorkManager constraint tracker and maps charging, battery and storage actions onto its Boolean
 * state.
 */
package app.main;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import androidx.work.Logger;
import androidx.work.impl.constraints.trackers.BatteryChargingTracker;
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import org.json.JSONObject;

public final class MultiEventReceiver extends BroadcastReceiver {
    /**
     * Set once at construction. It chooses the branch in onReceive and fixes the type that owner
     * is cast to.
     */
    public final int mode;
    public final Object owner;

    public MultiEventReceiver(int mode, Object owner) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice result = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A device with no name is reported with an empty name. A JSON failure drops
                    // that event silently.
                    if (result != null) try {
                        ((BluetoothNfcBridge) owner).dispatcher.controller.emit("bluetoothDeviceFound", new JSONObject()
                                .put("name", result.getName() == null ? "" : result.getName())
                                .put("address", result.getAddress()).put("type", result.getType()));
                    } catch (Exception ignored) {
                    }
                }
                return;
            case 1:
                UsbTransport transport = (UsbTransport) owner;
                // Only this permission action is handled. Any other intent leaves the transport
                // unchanged.
                if ("appbuilder.usb.USB_PERMISSION".equals(intent.getAction())) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Opening the device needs both a granted flag and a device. If either is
                    // missing, the result is recorded as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        try {
                            // Reuses the transport type and baud rate already stored on the
                            // transport.
                            transport.open(device, transport.transport, transport.baudRate);
                        } catch (Exception error) {
                            String message = error.getMessage();
                            transport.state = "error";
                            // An exception without a message is stored as a generic USB failure
                            // text, so lastError is never empty after a failed open.
                            transport.lastError = message == null || message.isEmpty() ? "USB operation failed." : message;
                        }
                    } else {
                        transport.state = "error";
                        transport.lastError = "USB_PERMISSION_DENIED";
                    }
                }
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                if (!isInitialStickyBroadcast()) {
                }
                return;
            default:
                // These checks fail fast with the parameter name before the tracker is touched.
                Objects.requireNonNull(context, "context");
                Objects.requireNonNull(intent, "intent");
                ConstraintTracker<Boolean> tracker = (ConstraintTracker<Boolean>) owner;
                // The tracker's type selects which set of actions is mapped to TRUE or FALSE. Null and
                // unlisted actions change nothing.
                switch (tracker instanceof BatteryChargingTracker ? 0 : tracker instanceof BatteryNotLowTracker ? 1 : 2) {
                    case 0: {
                        String action = intent.getAction();
                        if (action != null) {
                            Logger.get().debug(Logger.tagWithPrefix("BatteryChrgTracker"), "Received ".concat(action));
                            // Both the power-connected and charging actions set TRUE, and both
                            // disconnect and discharging actions set FALSE. Either kind of signal
                            // therefore keeps the state in step.
                            switch (action) {
                                case "android.intent.action.ACTION_POWER_CONNECTED":
                                    tracker.setState(Boolean.TRUE);
                                    break;
                                case "android.os.action.CHARGING":
                                    tracker.setState(Boolean.TRUE);
                                    break;
                                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                    tracker.setState(Boolean.FALSE);
                                    break;
                                case "android.os.action.DISCHARGING":
                                    tracker.setState(Boolean.FALSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 1:
                        if (intent.getAction() != null) {
                            Logger.get().debug(Logger.tagWithPrefix("BatteryNotLowTracker"), "Received " + intent.getAction());
                            String action = intent.getAction();
                            if (action != null) {
                                int hashCode = action.hashCode();
                                // The hash code quickly picks a candidate action. The equals check
                                // then rejects any other string that shares the same hash.
                                switch (hashCode) {
                                    // BATTERY_OKAY sets TRUE, meaning the battery is not low, and
                                    // BATTERY_LOW sets FALSE.
                                    case -1980154005:
                                        if (!action.equals("android.intent.action.BATTERY_OKAY")) break;
                                        tracker.setState(Boolean.TRUE);
                                        break;
                                    case 490310653:
                                        if (!action.equals("android.intent.action.BATTERY_LOW")) break;
                                        tracker.setState(Boolean.FALSE);
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        if (intent.getAction() != null) {
                            Logger.get().debug(Logger.tagWithPrefix("StorageNotLowTracker"), "Received " + intent.getAction());
                            String action = intent.getAction();
                            if (action != null) {
                                int hashCode = action.hashCode();
                                // DEVICE_STORAGE_LOW sets FALSE and DEVICE_STORAGE_OK sets TRUE,
                                // so the state reads as "storage not low".
                                switch (hashCode) {
                                    case -1181163412:
                                        if (!action.equals("android.intent.action.DEVICE_STORAGE_LOW")) break;
                                        tracker.setState(Boolean.FALSE);
                                        break;
                                    case -730838620:
                                        if (!action.equals("android.intent.action.DEVICE_STORAGE_OK")) break;
                                        tracker.setState(Boolean.TRUE);
                                        break;
                                }
                            }
                        }
                        break;
                }
                return;
        }
    }
}
