/*
 * Runnable that defers one Bluetooth action on the owner bridge and passes the stored callback
 * through. Mode 0 starts discovery, and any other mode lists paired devices.
 */
package app.main;

public final class BluetoothDeviceTask implements Runnable {
    public final int mode;
    public final BluetoothNfcBridge owner;
    public final PluginResultHandler callback;

    public BluetoothDeviceTask(BluetoothNfcBridge owner, PluginResultHandler callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.startDiscovery(callback);
                return;
            default:
                owner.listPairedDevices(callback);
                return;
        }
    }
}
