package app.main;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Kind selects both the target type and the reaction: 0 push service, 1 network status handler, 2
 * offline page controller, 3 f6.f0_2, 4 l6.g. Unmatched events go to the empty base methods.
 */
public final class MultiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public static final int KIND_NONE = 0;

    public final int kind;
    public final Object target;

    public MultiNetworkCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * This constructor always uses kind 3.
     */
    public MultiNetworkCallback(f6.f0_2 listener) {
        super();
        this.kind = 3;
        this.target = listener;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                AppMqttPushService appMqttPushService = (AppMqttPushService) target;
                // Removing before posting collapses repeated availability events into one pending
                // reconnect.
                appMqttPushService.handler.removeCallbacks(appMqttPushService.reconnectTask);
                appMqttPushService.handler.post(appMqttPushService.reconnectTask);
                break;
            }
            case 1: {
                NetworkStatusHandler.notifyNetworkChanged((NetworkStatusHandler) target);
                break;
            }
            // Kind 0 reacts only to onAvailable; for it, losses and capability changes fall
            // through to the base class.
            default:
                super.onAvailable(network);
                break;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (kind) {
            case 1: {
                NetworkStatusHandler.notifyNetworkChanged((NetworkStatusHandler) target);
                break;
            }
            case 2:
                ((OfflinePageController) target).handler.post(new DispatchRunnable(this, 0));
                break;
            case 3: {
                xb.h.e(network, "network");
                xb.h.e(networkCapabilities, "networkCapabilities");
                e6.v.e().a(j6.l_2.a, "NetworkRequestConstraintController onCapabilitiesChanged callback");
                ((f6.f0_2) target).a(j6.a.a);
                break;
            }
            case 4: {
                xb.h.e(network, "network");
                xb.h.e(networkCapabilities, "capabilities");
                e6.v.e().a(l6.h.a, "Network capabilities changed: " + networkCapabilities);
                l6.g networkMonitor = (l6.g) target;
                j6.g networkState;
                // From API 28 the state is read from the capabilities passed in; isMetered is the
                // negation of its capability check.
                if (Build.VERSION.SDK_INT >= 28) {
                    boolean hasInternet = networkCapabilities.hasCapability(12);
                    boolean hasValidated = networkCapabilities.hasCapability(16);
                    boolean isMetered = !networkCapabilities.hasCapability(11);
                    boolean isNotRoaming = networkCapabilities.hasCapability(18);
                    networkState = new j6.g(hasInternet, hasValidated, isMetered, isNotRoaming);
                } else {
                    // Below API 28 the state comes from l6.h.a applied to the monitor's f,
                    // ignoring the passed capabilities.
                    networkState = l6.h.a(networkMonitor.f);
                }
                networkMonitor.b(networkState);
                break;
            }
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
                break;
        }
    }

    @Override
    public void onLost(Network network) {
        switch (kind) {
            case 1: {
                NetworkStatusHandler.notifyNetworkChanged((NetworkStatusHandler) target);
                break;
            }
            case 2:
                ((OfflinePageController) target).handler.post(new DispatchRunnable(this, 1));
                break;
            case 3: {
                xb.h.e(network, "network");
                e6.v.e().a(j6.l_2.a, "NetworkRequestConstraintController onLost callback");
                ((f6.f0_2) target).a(new j6.b_2(7));
                break;
            }
            case 4: {
                xb.h.e(network, "network");
                e6.v.e().a(l6.h.a, "Network connection lost");
                l6.g networkMonitor = (l6.g) target;
                // On loss, every API level uses the same lookup as the pre-28 path.
                networkMonitor.b(l6.h.a(networkMonitor.f));
                break;
            }
            default:
                super.onLost(network);
                break;
        }
    }
}
