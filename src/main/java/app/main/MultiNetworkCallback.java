/*
 * Network callback whose behaviour is fixed at construction by an integer kind, with target cast
 * to the type that kind expects. Kind 0 restarts an AppMqttPushService's reconnect task when a
 * network appears. Kind 1 notifies a NetworkStatusHandler on availability, capability changes and
 * loss. Kind 2 posts a DispatchRunnable to an OfflinePageController's handler on capability
 * changes and loss. The one-argument constructor always gives kind 3, which ignores capability
 * changes and losses. Any event without a matching case falls through to the superclass method.
 */
package app.main;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

public final class MultiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public static final int KIND_PUSH_SERVICE = 0;

    public final int kind;
    /**
     * Its runtime type must match kind; a mismatched pair only fails with ClassCastException when
     * the first callback arrives.
     */
    public final Object target;

    public MultiNetworkCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    public MultiNetworkCallback(Object listener) {
        super();
        this.kind = 3;
        this.target = listener;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                AppMqttPushService appMqttPushService = (AppMqttPushService) target;
                // Removing any queued reconnect before posting leaves a single pending run even
                // when availability is reported repeatedly.
                appMqttPushService.handler.removeCallbacks(appMqttPushService.reconnectTask);
                appMqttPushService.handler.post(appMqttPushService.reconnectTask);
                break;
            }
            case 1: {
                NetworkStatusHandler.notifyNetworkChanged((NetworkStatusHandler) target);
                break;
            }
            default:
                // Kinds 2, 3 and 4 take no action of their own when a network becomes available.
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
                break;
            }
            case 4: {
                if (Build.VERSION.SDK_INT >= 28) {
                    boolean hasInternet = networkCapabilities.hasCapability(12);
                    boolean hasValidated = networkCapabilities.hasCapability(16);
                    boolean isMetered = !networkCapabilities.hasCapability(11);
                    boolean isNotRoaming = networkCapabilities.hasCapability(18);
                } else {
                }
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
                break;
            }
            case 4: {
                break;
            }
            default:
                super.onLost(network);
                break;
        }
    }
}
