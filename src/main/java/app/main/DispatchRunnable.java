/*
 * Runnable for a MultiNetworkCallback that refreshes the OfflinePageController held in the
 * callback's target. Task id 0 and every other id do the same refresh.
 */
package app.main;

public final class DispatchRunnable implements Runnable {
    public final int taskId;
    public final MultiNetworkCallback owner;

    public DispatchRunnable(MultiNetworkCallback owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                ((OfflinePageController) owner.target).refresh();
                break;
            default:
                ((OfflinePageController) owner.target).refresh();
                break;
        }
    }
}
