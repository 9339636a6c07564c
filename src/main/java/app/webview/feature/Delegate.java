package app.webview.feature;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.t_2;

import app.bridge.BridgeSource;
import app.bridge.DebugLog;
import app.bridge.Preconditions;
import app.webview.core.BridgeRequestHandler;
import app.webview.core.RequestBody;
import app.webview.core.WebViewAssetRouter;

import audio.AudioRenderer;
import audio.ErrorRunnable;

import auth.AuthService;
import auth.CallbackRequest;
import auth.ClientHolder;
import auth.Messages;
import auth.ServiceProxy;
import auth.StubCallback;

import boundary.BoundaryFactory;

import clip.ClipHolder;

import com.google.android.gms.identitycredentials.GetCredentialRequest;

import concurrent.ValueListener;
import concurrent.ValueResult;

import credential.CallbackStub;
import credential.CredentialClient;
import credential.CredentialService;
import credential.ServiceStub;

import crypto.ProviderAccessor;
import crypto.SecurityHook;

import future.FutureCallback;
import future.FutureChain;
import future.ListFuture;

import inject.ContextSupplier;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import layout.CoordinatorParams;

import logging.Logger;

import media.JsonCallback;
import media.OutputSink;
import media.RequestInfo;

import options.ParcelOptions;
import options.ParcelRequest;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

import parcel.ParcelUtils;

import playback.ChildPeriod;
import playback.TrackHolder;

import recorder.RecorderSession;

import remote.Interceptor;

import result.EmptyResult;
import result.Result;

import shared.Channel;
import shared.ClipWrapper;
import shared.Dispatcher;

import source.ErrorInfo;
import source.PlaybackListener;
import source.TrackGroupArray;

import supply.ViewCallback;

import tasks.Emitter;

import transport.TransportFactory;

import view.InsetsListener;
import view.InsetsState;
import view.ViewUtils;
import view.WindowInsetsCompat;

import widget.EventCallback;
import widget.MenuCallback;

/**
 * Serves many callback interfaces at once. The payload's type depends on the constructor and kind
 * used, and a cast to the wrong type throws ClassCastException.
 */
public class Delegate implements WebMessageListenerBoundaryInterface, ViewCallback, Interceptor, ValueListener,
        MenuCallback, EventCallback, InsetsListener, PlaybackListener, FutureCallback, SecurityHook {
    public final int kind;
    public Object payload;

    public Delegate(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    /**
     * Kind 15 gets the scope stack used by currentScope, checkScope and checkCompleted. Kind 24
     * gets a bare Object, and every other kind an OutputSink.
     */
    public Delegate(int i) {
        this.kind = i;
        switch (i) {
            case 15:
                this.payload = new ArrayDeque(16);
                break;
            case 24:
                this.payload = new Object();
                break;
            default:
                this.payload = new OutputSink();
                break;
        }
    }

    public static Result wrapBridge(BridgeSource source) {
        new Channel(7);
        source.getClass();
        new HashMap();
        throw null;
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void accept(Object obj, Object obj2) {
        Emitter emitter = (Emitter) obj2;
        // Kind 7 sends a credential request and every other kind a named auth request. Both hand
        // the emitter to a binder callback that completes it.
        switch (this.kind) {
            case 7:
                GetCredentialRequest getCredentialRequest = (GetCredentialRequest) this.payload;
                CredentialClient credentialClient = (CredentialClient) obj;
                CallbackStub callbackStub = new CallbackStub(emitter, 2);
                CredentialService credentialService = (CredentialService) credentialClient.getService();
                ParcelRequest parcelRequest = new ParcelRequest(new ParcelOptions(-1, -1, 0, true), false);
                parcelRequest.enabled = false;
                ServiceStub serviceStub = (ServiceStub) credentialService;
                Parcel parcel = Parcel.obtain();
                // The token must match the descriptor the remote service enforces, or the
                // transaction is rejected.
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
                int i = ParcelUtils.tag;
                // Parcel data is read back in write order, so callback, request and options must
                // stay in this sequence.
                parcel.writeStrongBinder(callbackStub);
                ParcelUtils.writeParcelable(parcel, getCredentialRequest);
                ParcelUtils.writeParcelable(parcel, parcelRequest);
                // Transaction code 1 selects the credential call; the auth path below uses 2.
                serviceStub.transact(parcel, 1);
                break;
            default:
                CallbackRequest callbackRequest = (CallbackRequest) this.payload;
                ClientHolder clientHolder = (ClientHolder) obj;
                StubCallback stubCallback = new StubCallback(callbackRequest, emitter);
                ServiceProxy serviceProxy = (AuthService) clientHolder.getService();
                ParcelRequest parcelRequest2 = new ParcelRequest(new ParcelOptions(-1, -1, 0, true), false);
                parcelRequest2.enabled = false;
                String str = callbackRequest.requestName;
                Parcel parcel2 = serviceProxy.obtainParcel();
                int i2 = Messages.tag;
                // Order is callback, request name, options, and it must match what the service
                // reads.
                parcel2.writeStrongBinder(stubCallback);
                parcel2.writeString(str);
                Messages.writeParcelable(parcel2, parcelRequest2);
                serviceProxy.transact(parcel2, 2);
                break;
        }
    }

    @Override
    public void onContinueLoadingRequested(ErrorInfo playbackException) {
        TrackHolder trackHolder = (TrackHolder) this.payload;
        trackHolder.callback.onContinueLoadingRequested(trackHolder);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onSuccess(Object obj) {
        List list = (List) obj;
        DebugLog.debug("Recorder", "Encodings end successfully.");
        RecorderSession recorder = (RecorderSession) this.payload;
        // Finishes with the end code already stored on the recorder.
        recorder.finishEncoding(recorder.endCode);
    }

    @Override
    public void onPageScrolled(int i, float f) {
    }

    /**
     * Only a set flag is written to the sink. A cleared flag just dereferences it, throwing if it
     * is null.
     */
    public void onFlagChanged(int i, boolean z) {
        OutputSink outputSink = (OutputSink) this.payload;
        if (z) {
            outputSink.write(i);
        } else {
            outputSink.getClass();
        }
    }

    @Override
    public Object get() {
        // The context is fetched on every call, and each call builds a new factory.
        Context context = (Context) ((ContextSupplier) this.payload).get();
        List list = TransportFactory.migrations;
        return new TransportFactory(4, context, "com.google.android.datatransport.events");
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Kind 8 attaches to a FutureChain and any other kind to a ListFuture. Either one fails the
     * precondition if a completer is already set.
     */
    @Override
    public Object attachCompleter(ValueResult valueResult) {
        switch (this.kind) {
            case 8:
                FutureChain chain = (FutureChain) this.payload;
                Preconditions.checkState("The result can only set once!", chain.completer == null);
                chain.completer = valueResult;
                return "FutureChain[" + chain + "]";
            default:
                ListFuture listFuture = (ListFuture) this.payload;
                Preconditions.checkState("The result can only set once!", listFuture.completer == null);
                listFuture.completer = valueResult;
                return "ListFuture[" + this + "]";
        }
    }

    /**
     * getClass() throws NullPointerException when source is null. Otherwise the shared empty
     * result is always returned.
     */
    public EmptyResult resolveInfo(RequestInfo requestInfo) {
        requestInfo.source.getClass();
        requestInfo.source.getClass();
        return EmptyResult.INSTANCE;
    }

    public void refreshFragmentState() {
        ((t_2) this.payload).R.O();
    }

    /**
     * The error is always logged, but it is only forwarded when the dispatcher has a handler.
     */
    public void onAudioSinkError(Exception exc) {
        Logger.e("MediaCodecAudioRenderer", "Audio sink error", exc);
        Dispatcher dispatcher = ((AudioRenderer) this.payload).eventDispatcher;
        Handler handler = (Handler) dispatcher.handler;
        if (handler != null) {
            handler.post(new ErrorRunnable(dispatcher, exc, 8));
        }
    }

    /**
     * Only the call that brings pendingCount to 0 or below merges the groups and notifies the
     * callback. Earlier calls just count down.
     */
    public void onChildPrepared() {
        TrackHolder trackHolder = (TrackHolder) this.payload;
        int i = trackHolder.pendingCount - 1;
        trackHolder.pendingCount = i;
        if (i > 0) {
            return;
        }
        // The first pass sizes the array. For example, children with 2 and 3 groups give 5 slots.
        int i3 = 0;
        for (ChildPeriod child : trackHolder.children) {
            child.assertPrepared();
            i3 += child.groups.length;
        }
        JsonCallback[] callbackArr = new JsonCallback[i3];
        int i4 = 0;
        // The second pass copies groups in child order, then group order, so indexes follow the
        // children's order.
        for (ChildPeriod child : trackHolder.children) {
            child.assertPrepared();
            int i5 = child.groups.length;
            int i6 = 0;
            while (i6 < i5) {
                child.assertPrepared();
                callbackArr[i4] = child.groups.get(i6);
                i6++;
                i4++;
            }
        }
        trackHolder.trackGroups = new TrackGroupArray(callbackArr);
        trackHolder.callback.onPrepared(trackHolder);
    }

    /**
     * Fails while any scope is still open on the stack.
     */
    public void checkCompleted() throws IOException {
        if (!((ArrayDeque) this.payload).isEmpty()) {
            throw new IOException("data item not completed, stackSize: " + ((ArrayDeque) this.payload).size() + " scope: " + currentScope());
        }
    }

    /**
     * A mismatch only throws when the current scope is -1 or -2. Any other mismatch passes
     * silently, and an empty stack reads as scope 0.
     */
    public void checkScope(long j) throws IOException {
        long scope = currentScope();
        if (scope != j) {
            if (scope != -1L) {
                if (scope != -2L) {
                    return;
                }
                scope = -2L;
            }
            throw new IOException("expected non-string scope or scope " + j + " but found " + scope);
        }
    }

    /**
     * Each port is wrapped in its own kind-10 Delegate, whose payload is set here because that
     * constructor leaves it null.
     */
    @Override
    public void onPostMessage(WebView webView, InvocationHandler invocationHandler, Uri uri, boolean z, InvocationHandler invocationHandler2) {
        WebMessageBoundaryInterface webMessageBoundaryInterface = (WebMessageBoundaryInterface) BoundaryFactory.create(WebMessageBoundaryInterface.class, invocationHandler);
        InvocationHandler[] ports = webMessageBoundaryInterface.getPorts();
        Delegate[] portDelegates = new Delegate[ports.length];
        for (int i = 0; i < ports.length; i++) {
            InvocationHandler invocationHandler3 = ports[i];
            Delegate portDelegate = new Delegate(10, false);
            portDelegate.payload = (WebMessagePortBoundaryInterface) BoundaryFactory.create(WebMessagePortBoundaryInterface.class, invocationHandler3);
            portDelegates[i] = portDelegate;
        }
        RequestBody bridgeRequest;
        // With payload support, type 0 is read as a string and type 1 as an array buffer. Any
        // other type yields no request, so the message gets no handler call and no reply.
        if (ServiceWorkerFeatures.MESSAGE_PAYLOAD.isEnabled()) {
            WebMessagePayloadBoundaryInterface payloadInterface = (WebMessagePayloadBoundaryInterface) BoundaryFactory.create(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            int type = payloadInterface.getType();
            if (type == 0) {
                bridgeRequest = new RequestBody(payloadInterface.getAsString());
            } else if (type == 1) {
                bridgeRequest = new RequestBody(payloadInterface.getAsArrayBuffer());
            } else {
                bridgeRequest = null;
            }
        } else {
            bridgeRequest = new RequestBody(webMessageBoundaryInterface.getData());
        }
        if (bridgeRequest != null) {
            // getOrCreatePeer keeps one ResponseCallback per reply proxy, so later messages on the
            // same proxy reuse it.
            JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) BoundaryFactory.create(JsReplyProxyBoundaryInterface.class, invocationHandler2);
            ((BridgeRequestHandler) this.payload).onMessage(webView, bridgeRequest, uri, z, (ResponseCallback) jsReplyProxyBoundaryInterface.getOrCreatePeer(new DeferredCall(0, jsReplyProxyBoundaryInterface)));
        }
    }

    /**
     * Returns the top of the stack, or 0 when it is empty; an empty stack and a pushed 0 look the
     * same.
     */
    public long currentScope() {
        return ((ArrayDeque) this.payload).isEmpty() ? 0L : ((Long) ((ArrayDeque) this.payload).peek()).longValue();
    }

    /**
     * Payload stays null here, so callers must assign it before any method casts it.
     */
    public Delegate(int i, boolean z) {
        this.kind = i;
    }

    /**
     * Providers are tried in this fixed preference order, and uninstalled ones are skipped. The
     * first successful getInstance wins.
     */
    @Override
    public Object getProvider(String str) throws GeneralSecurityException {
        String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
        ArrayList providers = new ArrayList();
        for (int i = 0; i < 3; i++) {
            Provider provider = Security.getProvider(providerNames[i]);
            if (provider != null) {
                providers.add(provider);
            }
        }
        Exception exc = null;
        for (Object obj : providers) {
            Provider provider = (Provider) obj;
            try {
                return ((ProviderAccessor) this.payload).getInstance(str, provider);
            } catch (Exception e) {
                if (exc == null) {
                    exc = e;
                }
            }
        }
        // The cause is the first failure. If no provider is installed at all, the cause is null.
        throw new GeneralSecurityException("No good Provider found.", exc);
    }

    /**
     * Throws if no recording is in progress. Otherwise ends with code 8 when no error cause is
     * recorded, or 6 when one is.
     */
    @Override
    public void onFailure(Throwable th) {
        RecorderSession recorder = (RecorderSession) this.payload;
        Preconditions.checkState("In-progress recording shouldn't be null", recorder.inProgressRecording != null);
        recorder.inProgressRecording.getClass();
        DebugLog.debug("Recorder", "Encodings end with error: " + th);
        recorder.finishEncoding(recorder.errorCause == null ? 8 : 6);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        InsetsState insetsState = windowInsetsCompat.state;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.payload;
        WindowInsetsCompat lastInsets = coordinatorLayout.e0;
        // Insets equal to the last ones skip all work and are returned unchanged.
        if (!Objects.equals(lastInsets, windowInsetsCompat)) {
            coordinatorLayout.e0 = windowInsetsCompat;
            coordinatorLayout.f0 = windowInsetsCompat.topInset() > 0;
            // Drawing stays enabled when there is a top inset or a background.
            coordinatorLayout.setWillNotDraw((coordinatorLayout.f0 || coordinatorLayout.getBackground() != null) ? false : true);
            if (!insetsState.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = ViewUtils.viewMap;
                    if (childAt.getFitsSystemWindows() && ((CoordinatorParams) childAt.getLayoutParams()).behavior != null && insetsState.isConsumed()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return windowInsetsCompat;
    }

    public Delegate(WebViewAssetRouter webViewAssetRouter) {
        this.kind = 14;
        this.payload = (IncorrectJpegMetadataQuirk) webViewAssetRouter.lookup(IncorrectJpegMetadataQuirk.class);
    }

    /**
     * API 25 and above uses ClipHolder, older releases ClipWrapper; both get the same three
     * arguments.
     */
    public Delegate(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.kind = 1;
        if (Build.VERSION.SDK_INT >= 25) {
            this.payload = new ClipHolder(uri, clipDescription, uri2);
        } else {
            this.payload = new ClipWrapper(uri, clipDescription, uri2, 1);
        }
    }
}
