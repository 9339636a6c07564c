/*
 * Runnable with two jobs chosen by kind, storing its inputs in five untyped fields whose meaning
 * depends on kind. Kind 0 applies a finished contacts read on the main thread: it drops results
 * whose token no longer matches the bridge's sync token, and otherwise updates the bridge's paging
 * state and replies with success or an error. Kind 1 runs a block inside an optional trace section
 * and reports SUCCESS or FAILURE both to a MutableLiveData and to a CallbackToFutureAdapter
 * completer.
 */
package app.main;

import android.os.Trace;

import java.util.Objects;

import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class ResultDispatchRunnable implements Runnable
{
	public final int kind;

	public final Object first;
    public final Object second;

	public final Object third;
    public final Object fourth;
    public final Object fifth;

	/**
	 * Kind 0 constructor: the error code goes to third and the responder to fourth, the reverse of
	 * the parameter order, and run reads them back in that layout.
	 */
	public ResultDispatchRunnable(CommunicationHandler bridge, String token, NativeResponder responder, String error, ContactReadResult result)
    {
        this.kind = 0;
        this.first = bridge;
		this.second = token;
        this.fourth = responder;
		this.third = error;
        this.fifth = result;
	}

    @Override
    public final void run()
    {
        switch (this.kind) {
            case 0:
                CommunicationHandler bridge = (CommunicationHandler) this.first;
                String token = (String) this.second;
                NativeResponder responder = (NativeResponder) this.fourth;
                String errorCode = (String) this.third;
                ContactReadResult result = (ContactReadResult) this.fifth;

                JSONObject response;

                // A mismatched token means the bridge's sync token was replaced after this read
                // began, so the result is discarded and the bridge state is left untouched.
                if (!token.equals(bridge.syncToken)) {
                    response = NativeResponse.error(
                            "CANCELLED",
                            "Contact sharing was cancelled.",
                            true);

                    responder.onResult(response);
                } else {
                    bridge.pageLoading = false;

                    if (errorCode != null) {
                        bridge.resetSession();

                        response = NativeResponse.error(
                                errorCode,
                                "Contacts could not be read from this device.",
                                true);

                        responder.onResult(response);
                    } else {
                        // The next read starts from this page's last contact id; when the result
                        // does not require a reply, the session is reset as in the error path.
                        bridge.syncOffset = result.lastContactId;

                        if (!result.replyRequired) {
                            bridge.resetSession();
                        }

                        responder.onResult(
                                NativeResponse.success(result.payload));
                    }
                }
                break;

            case 1:
                Object executor = this.first;
                String transactionName = (String) this.second;
                kotlin.jvm.functions.Function0 block = (kotlin.jvm.functions.Function0) this.third;
                androidx.lifecycle.MutableLiveData liveData = (androidx.lifecycle.MutableLiveData) this.fourth;
                androidx.concurrent.futures.CallbackToFutureAdapter.Completer callback = (androidx.concurrent.futures.CallbackToFutureAdapter.Completer) this.fifth;

                // getClass() on the executor throws NullPointerException if it is null, before any
                // work runs.
                executor.getClass();

                // Trace.isEnabled needs API 29, so tracing is skipped on older devices.
                boolean tracingEnabled = android.os.Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();

                try {
                    if (tracingEnabled) {
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(transactionName, "label");
                        android.os.Trace.beginSection(
                                transactionName.length() <= 127 ? transactionName : transactionName.substring(0, 127));
                    }

                    try {
                        block.invoke();

                        androidx.work.Operation.State.SUCCESS successResult = androidx.work.Operation.SUCCESS;

                        liveData.postValue(successResult);
                        callback.set(successResult);
                    } catch (Throwable throwable) {
                        // Any Throwable from the block, including errors, is reported as FAILURE
                        // rather than propagated.
                        liveData.postValue(new androidx.work.Operation.State.FAILURE(throwable));
                        callback.setException(throwable);
                    }
                } finally {
                    // endSection sits in finally, so the section is closed even if posting the
                    // result throws.
                    if (tracingEnabled) {
                        android.os.Trace.endSection();
                    }
                }
                break;

        }
    }

    /**
     * General constructor used for kind 1 and others, storing the arguments in parameter order.
     */
    public ResultDispatchRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind)
    {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
