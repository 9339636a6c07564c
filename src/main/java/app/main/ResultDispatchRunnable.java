package app.main;

import android.os.Trace;

import java.util.Objects;

import org.json.JSONObject;

import app.bridge.NativeResponse;

/**
 * Five untyped slots whose meaning depends on kind; each branch casts them back to its own types.
 */
public final class ResultDispatchRunnable implements Runnable
{
	public final int kind;

	public final Object first;
    public final Object second;

	public final Object third;
    public final Object fourth;
    public final Object fifth;

	public ResultDispatchRunnable(NativeContactBridge bridge, String token, NativeResponder responder, String error, ContactReadResult result)
    {
        this.kind = 0;
        this.first = bridge;
		this.second = token;
        this.fourth = responder;
		// Note the slot order: error goes into third and responder into fourth, unlike the
		// parameter order.
		this.third = error;
        this.fifth = result;
	}

    @Override
    public final void run()
    {
        switch (this.kind) {
            case 0:
                NativeContactBridge bridge = (NativeContactBridge) this.first;
                String token = (String) this.second;
                NativeResponder responder = (NativeResponder) this.fourth;
                String errorCode = (String) this.third;
                ContactReadResult result = (ContactReadResult) this.fifth;

                JSONObject response;

                // A token that no longer matches the bridge's syncToken gets CANCELLED and leaves
                // the bridge state untouched.
                if (!token.equals(bridge.syncToken)) {
                    response = NativeResponse.error(
                            "CANCELLED",
                            "Contact sharing was cancelled.",
                            true);

                    responder.onResult(response);
                } else {
                    bridge.pageLoading = false;

                    // On error the session is reset. On success syncOffset advances, and the
                    // session is reset unless a reply is required.
                    if (errorCode != null) {
                        bridge.resetSession();

                        response = NativeResponse.error(
                                errorCode,
                                "Contacts could not be read from this device.",
                                true);

                        responder.onResult(response);
                    } else {
                        bridge.syncOffset = result.dispatchTime;

                        if (!result.replyRequired) {
                            bridge.resetSession();
                        }

                        responder.onResult(
                                NativeResponse.success(result.payload));
                    }
                }
                break;

            case 1:
                e6.j_2 executor = (e6.j_2) this.first;
                String transactionName = (String) this.second;
                wb.a block = (wb.a) this.third;
                androidx.lifecycle.b0_2 liveData = (androidx.lifecycle.b0_2) this.fourth;
                c1.i_2 callback = (c1.i_2) this.fifth;

                executor.getClass();

                boolean tracingEnabled = k8.q_2.b();

                try {
                    // The trace section is opened only when tracing is enabled, and the finally
                    // block ends it under the same condition, even if the callback throws.
                    if (tracingEnabled) {
                        xb.h.e(transactionName, "label");
                        android.os.Trace.beginSection(
                                k8.q_2.d(transactionName));
                    }

                    try {
                        block.b();

                        e6.z_2 successResult = e6.j_2.c;

                        liveData.k(successResult);
                        callback.b(successResult);
                    } catch (Throwable throwable) {
                        liveData.k(new e6.y_2(throwable));
                        callback.d(throwable);
                    }
                } finally {
                    if (tracingEnabled) {
                        android.os.Trace.endSection();
                    }
                }
                break;

            default:
                n0.i0_2 controller = (n0.i0_2) this.first;
                i0.p_2 transition = (i0.p_2) this.second;
                z.c0_2 target = (z.c0_2) this.third;
                z.t1 context = (o0.a) this.fourth;
                z.g2_2 destination = (z.g2_2) this.fifth;

                // Reference equality: this acts only if target is the same instance that
                // controller.c() returns.
                if (target == controller.c()) {
                    controller.t =
                            transition.d(target, true);

                    n0.k0_2 router =
                            (n0.k0_2) context.i(
                                    o0.a.P);

                    // Fails at once if the lookup returns null.
                    Objects.requireNonNull(router);

                    router.d(
                            controller.t,
                            destination);

                    controller.M();
                }
        }
    }

    /**
     * Arguments map directly to the slots in order, with kind last.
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
