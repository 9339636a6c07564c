package app.dispatch;

import media.cache.z_2;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.net.Uri;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.Surface;

import c2.p_2;

import e3.h0_2;

import f6.t_2;

import i3.x_2;

import app.bridge.ge;
import app.bridge.q1_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import k3.d0_2;

import m3.r_2;

import n0.i0_2;
import n0.q0_2;
import n0.q_2;

import n5.s_2;

import n6.u_2;

import q.m_2;

import s3.c0_2;

import v9.t0_2;

import z.r0_2;
import z.v1_2;
import z.w1_2;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on a target with a payload.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(final int kind, final Object target, final Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The meaning of target and payload depends on kind, and each case casts them to its own
        // types, so a pair built for another kind fails with ClassCastException. Any kind without
        // its own case, including negative or larger values, goes to the default branch.
        switch (this.kind) {
            case 28: {
                final m_2 control = (m_2)this.target;
                final c1.i_2 completer = (c1.i_2)this.payload;
                final long id = control.v();
                d0.m_2.g(q1_2.a(new q.e_2(control, id)), completer);
                return;
            }
            case 27: {
                final m_2 control = (m_2)this.target;
                final z.m_2 callback = (z.m_2)this.payload;
                // The callback is removed from both the set and the map, so the two stay in step.
                final q.j_2 callbacks = control.z_3;
                ((HashSet)callbacks.b).remove(callback);
                ((ArrayMap)callbacks.c).remove(callback);
                return;
            }
            case 26: {
                final p3.r_2 owner = (p3.r_2)this.target;
                final n6.c_2 value = (n6.c_2)this.payload;
                owner.r0.set(owner.y(value, owner.l0, 0));
                return;
            }
            case 25: {
                final p3.c_2 task = (p3.c_2)this.target;
                final DispatchRunnable dispatchRunnable = (DispatchRunnable)this.payload;
                task.c.i();
                final p3.f_2 holder = task.b;
                // holder.b() and the nested runnable both run while holding holder.a, so no other
                // code locking that object can run between them. task.c.i() runs before the lock
                // is taken.
                synchronized (holder.a) {
                    holder.b();
                    dispatchRunnable.run();
                }
                return;
            }
            case 24: {
                final t_2 builder = (t_2)this.target;
                final String string = ((UUID)this.payload).toString();
                xb.h.d(string, "id.toString()");
                ge.a(builder, string);
                return;
            }
            case 23: {
                ((o1.b_2)this.target).h((Typeface)this.payload);
                return;
            }
            case 22: {
                final Runnable runnable = (Runnable)this.target;
                final s_2 executor = (s_2)this.payload;
                xb.h.e(runnable, "$command");
                xb.h.e(executor, "this$0");
                // The finally block runs executor.a() even when the command throws. The exception
                // still propagates afterwards.
                try {
                    runnable.run();
                }
                finally {
                    executor.a();
                }
                return;
            }
            case 21: {
                final n3.b_2 bundle = (n3.b_2)this.target;
                final Uri uri = (Uri)this.payload;
                bundle.X = false;
                bundle.c(uri);
                return;
            }
            case 20: {
                final i0.i_2 provider = (i0.i_2)this.target;
                final Surface surface = (Surface)this.payload;
                ((q_2)provider.j).a(surface);
                return;
            }
            case 19: {
                final n0.d0_2 entry = (n0.d0_2)this.target;
                final v1_2 container = (w1_2)this.payload;
                ((ArrayList)container.b.f).remove(entry);
                container.e.remove(entry);
                return;
            }
            case 18: {
                final i0_2 controller = (i0_2)this.target;
                // This is an identity check. F() runs only if the payload is still the current
                // controller.o, so a post for a replaced value does nothing.
                if ((r0_2)this.payload == controller.o) {
                    controller.F();
                }
                return;
            }
            case 17: {
                final n0.h owner = (n0.h)this.target;
                final q0_2 event = (q0_2)this.payload;
                owner.W.accept(event);
                return;
            }
            case 16: {
                ((Executor)this.target).execute((Runnable)this.payload);
                return;
            }
            case 15: {
                final r_2 source = (r_2)this.target;
                final m3.k_2 playlist = (m3.k_2)this.payload;
                final d6.j_2 callback = source.Q;
                final Uri uri = playlist.m;
                // The playlist URI may have no entry in the map, and then nothing is refreshed.
                final n3.c_2 bundle = (n3.c_2)((m3.l_2)callback.P).P.R.get(uri);
                if (bundle != null) {
                    n3.c_2.b(bundle, uri, true);
                }
                return;
            }
            case 14: {
                final m2.d_2 request = (m2.d_2)this.target;
                final c2.c_2 result = (c2.c_2)this.payload;
                final c2.g callback = request.e;
                if (callback != null) {
                    callback.onResult(result);
                    return;
                }
                // With no callback set, xb.h.h is called. If it returns, throw null raises a
                // NullPointerException.
                xb.h.h("callback");
                throw null;
            }
            case 13: {
                ((c2.g)this.target).onResult((c2.f_2)this.payload);
                return;
            }
            case 12: {
                final Iterable iterable = (List)this.target;
                final l6.e_2 event = (l6.e_2)this.payload;
                for (k6.b_2 listener : (Iterable<k6.b_2>)iterable) {
                    listener.a(event.e);
                }
                return;
            }
            case 11: {
                final l2.b_2 controller = (l2.b_2)this.target;
                final d2.g exception = (d2.g)this.payload;
                controller.e().a(exception);
                return;
            }
            case 10: {
                final l2.b_2 controller = (l2.b_2)this.target;
                final p_2 response = (p_2)this.payload;
                controller.e().onResult(response);
                return;
            }
            case 9: {
                final l2.b_2 controller = (l2.b_2)this.target;
                final xb.l_2 ref = (xb.l_2)this.payload;
                controller.e().a(ref.O);
                return;
            }
            case 8: {
                final l2.b_2 controller = (l2.b_2)this.target;
                final d2.e_2 exception = (d2.e_2)this.payload;
                controller.e().a(exception);
                return;
            }
            case 7: {
                final n6.i_2 listener = (n6.i_2)this.target;
                final AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo)this.payload;
                // Nothing happens unless listener.R is set and a tracker exists.
                if ((k3.x_2)listener.R != null) {
                    final k3.e_2 tracker = ((d0_2)((z_2)listener.P).P).i;
                    // Work is done only when the routed device differs from the last one stored,
                    // so repeated reports of the same device are skipped.
                    if (tracker != null && !audioDeviceInfo.equals(tracker.i)) {
                        tracker.i = audioDeviceInfo;
                        final Context context = tracker.a;
                        final b3.f_2 attributes = tracker.j;
                        final List devices = tracker.a();
                        final t0_2 ignored = k3.b_2.e;
                        // With a null receiver, registerReceiver registers nothing and only
                        // returns the current sticky HDMI plug intent, or null.
                        tracker.b(k3.b_2.b(context,
                                context.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")),
                                attributes, audioDeviceInfo, devices));
                    }
                }
                return;
            }
            case 6: {
                final n6.i_2 listener = (n6.i_2)this.target;
                final AudioDeviceInfo routedDevice = ((AudioRouting)this.payload).getRoutedDevice();
                // getRoutedDevice may return null. In that case nothing is posted.
                if (routedDevice != null) {
                    final Handler handler = (Handler)listener.Q;
                    // The device change is handled by kind 7 on the listener's handler thread, not
                    // on the thread that delivered the routing change.
                    handler.post(new DispatchRunnable(7, listener, routedDevice));
                }
                return;
            }
            case 5: {
                final n6.e_2 dispatcher = (n6.e_2)this.target;
                final i3.b_2 value = (i3.b_2)this.payload;
                final x_2 owner = (x_2)dispatcher.Q;
                final String ignored = h0_2.a_2;
                u_2.h(owner.a.F, value);
                return;
            }
            case 4: {
                final n6.e_2 dispatcher = (n6.e_2)this.target;
                // The payload's monitor is taken and released at once, so this step waits for any
                // thread that holds it.
                synchronized ((i3.c_2)this.payload) {}
                final x_2 owner = (x_2)dispatcher.Q;
                final String ignored = h0_2.a_2;
                final f_2 collector = owner.a.s;
                collector.L(collector.I((c0_2)collector.d.e), 1013, new c_2(15));
                return;
            }
            case 3: {
                final k2.e_2 request = (k2.e_2)this.target;
                final c2.f_2 result = (c2.f_2)this.payload;
                final c2.g callback2 = request.e;
                if (callback2 != null) {
                    callback2.onResult(result);
                    return;
                }
                xb.h.h("callback");
                throw null;
            }
            case 2: {
                j_2.e((j_2)this.target, (PlaybackStateEvent)this.payload);
                return;
            }
            case 1: {
                j_2.b((j_2)this.target, (PlaybackMetrics)this.payload);
                return;
            }
            case 0: {
                j_2.a((j_2)this.target, (PlaybackErrorEvent)this.payload);
                return;
            }
            default: {
                final q.k_2 tracker = (q.k_2)this.target;
                final TotalCaptureResult totalCaptureResult = (TotalCaptureResult)this.payload;
                // Matching listeners are gathered first and removed after the loop. Removing them
                // inside the loop would throw ConcurrentModificationException.
                final HashSet set = new HashSet<>();
                final HashSet listeners = (HashSet)tracker.b;
                for (q.l_2 listener : (HashSet<q.l_2>)listeners) {
                    // A listener whose a() returns true for this capture result is removed, so it
                    // is not called for later results.
                    if (listener.a(totalCaptureResult)) {
                        set.add(listener);
                    }
                }
                if (!set.isEmpty()) {
                    listeners.removeAll(set);
                }
                return;
            }
        }
    }
}
