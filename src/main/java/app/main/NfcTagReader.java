/*
 * Finishes a pending NFC session when a tag is discovered. Depending on the session's writeMode,
 * it either writes the session's prepared NDEF message or reads all records into JSON. The result
 * or error goes to the handler inside the session's pending CredentialCallback. After such a
 * callback exists, the tag connection is closed and the session stopped whether the operation
 * succeeded or failed.
 */
package app.main;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import app.bridge.NativeResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NfcTagReader implements NfcAdapter.ReaderCallback {
    public final NfcSession session;

    public NfcTagReader(NfcSession session) {
        this.session = session;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        NfcSession nfcSession = this.session;
        CredentialCallback credentialCallback = (CredentialCallback) nfcSession.pendingCallback;
        // With no pending request the tag is ignored, and because this return comes before the
        // try, the session is not stopped.
        if (credentialCallback == null) {
            return;
        }
        PluginResultHandler callback = credentialCallback.callback;
        Ndef ndef = Ndef.get(tag);
        try {
            // Thrown exceptions here and below become NFC_ERROR results through the catch block.
            if (ndef == null) {
                throw new IllegalArgumentException("NDEF is not supported by this tag.");
            }
            ndef.connect();
            JSONObject result = new JSONObject();
            if (nfcSession.writeMode) {
                if (!ndef.isWritable()) {
                    throw new IllegalStateException("NFC tag is read-only.");
                }
                // The size is checked before writing, so a 200-byte message is rejected on a tag
                // whose maximum is 144 bytes.
                if (((NdefMessage) nfcSession.message).toByteArray().length > ndef.getMaxSize()) {
                    throw new IllegalArgumentException("NFC message is too large for this tag.");
                }
                ndef.writeNdefMessage((NdefMessage) nfcSession.message);
                callback.onResult(NativeResponse.success(result.put("written", true).put("bytes", ((NdefMessage) nfcSession.message).toByteArray().length)));
            } else {
                NdefMessage ndefMessage = ndef.getNdefMessage();
                if (ndefMessage == null) {
                    throw new IllegalArgumentException("NFC tag has no NDEF message.");
                }
                JSONArray records = new JSONArray();
                for (NdefRecord ndefRecord : ndefMessage.getRecords()) {
                    // Every record reports its TNF number and its type bytes decoded as UTF-8;
                    // only text records gain a "text" field.
                    JSONObject entry = new JSONObject().put("tnf", ndefRecord.getTnf()).put("type", new String(ndefRecord.getType(), StandardCharsets.UTF_8));
                    // TNF 1 is the NFC Forum well-known type, and the RTD_TEXT type marks a text
                    // record.
                    if (ndefRecord.getTnf() == 1 && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                        byte[] payload = ndefRecord.getPayload();
                        // The low 6 bits of the status byte give the language code length that precedes the text.
                        int length = payload.length == 0 ? 0 : payload[0] & 63;
                        String str = "";
                        // Text is decoded only when bytes remain after the status byte and
                        // language code. Payload 0x02,'e','n','H','i' gives a language length of
                        // 2, so decoding starts at offset 3 and yields "Hi"; a payload of just
                        // 0x02,'e','n' gives "".
                        if (payload.length > length + 1) {
                            // The status byte's top bit marks UTF-16 text; else it is UTF-8.
                            str = new String(payload, length + 1, (payload.length - length) - 1, (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                        }
                        entry.put("text", str);
                    }
                    records.put(entry);
                }
                // The tag UID is sent as hex, or as an empty string when the tag reports no ID.
                callback.onResult(NativeResponse.success(result.put("records", records).put("uid", tag.getId() == null ? "" : NfcSession.toHex(tag.getId()))));
            }
        } catch (Exception e) {
            // The exception's own message is passed on when present, otherwise a generic one.
            callback.onResult(NativeResponse.error("NFC_ERROR", e.getMessage() == null ? "NFC operation failed." : e.getMessage(), true));
        } finally {
            if (ndef != null) {
                try {
                    ndef.close();
                } catch (Exception unused) {
                }
            }
            // Runs after the connection is closed, on every path that got past the
            // pending-callback check.
            nfcSession.stop();
        }
    }
}
