package app.main;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import app.bridge.NativeResponse;

/**
 * One NFC read or write at a time: startSession keeps the request and turns on reader mode, and
 * NfcTagReader answers it for the first tag and calls stop. Tags are outside the app.
 */
public final class NfcSession {
    public MainActivity activity;
    public NfcAdapter adapter;
    public Object pendingCallback;
    public boolean writeMode;
    public Object message;

    public void startSession(CredentialCallback callback, boolean writeMode, NdefMessage message) {
        if (adapter == null) {
            callback.callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "NFC is not available on this device.", true));
            return;
        }
        if (!adapter.isEnabled()) {
            callback.callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "NFC is turned off.", true));
            return;
        }
        if (pendingCallback != null) {
            callback.callback.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Another NFC operation is already active.", true));
            return;
        }
        pendingCallback = callback;
        this.writeMode = writeMode;
        this.message = message;
        try {
            adapter.enableReaderMode(activity, new NfcTagReader(this), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        } catch (Exception error) {
            stop();
            callback.callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "NFC reader mode could not start.", true));
        }
    }

    /** Answers a waiting request as cancelled, then ends the session. */
    public void cancel() {
        CredentialCallback callback = (CredentialCallback) pendingCallback;
        stop();
        if (callback != null) {
            callback.callback.onResult(NativeResponse.error("USER_CANCELLED", "The NFC operation was cancelled.", true));
        }
    }

    /** Forgets the request and turns reader mode off. */
    public void stop() {
        pendingCallback = null;
        writeMode = false;
        message = null;
        if (adapter != null && activity != null) {
            try {
                adapter.disableReaderMode(activity);
            } catch (Exception ignored) {
            }
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
