package app.main;

/**
 * Only attempts can change after construction; name and priority stay fixed.
 */
public final class PendingRequest
{
    public int attempts;
    public final String name;
    public final int priority;
    /** The same entry as a bottom tab (AppNativeShellCoordinator): its url, menu item id and badge. */
    public final String url;
    public final int menuId;
    public int badgeCount;

    public PendingRequest(String name, int priority)
    {
        this.name = name;
        this.priority = priority;
        this.url = name;
        this.menuId = priority;
    }
}
