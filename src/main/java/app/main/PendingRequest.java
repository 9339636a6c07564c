package app.main;

/**
 * Only attempts can change after construction; name and priority stay fixed.
 */
public final class PendingRequest
{
    public int attempts;
    public final String name;
    public final int priority;

    public PendingRequest(String name, int priority)
    {
        this.name = name;
        this.priority = priority;
    }
}
