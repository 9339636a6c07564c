package app.main;

/**
 * Posted a second after an eligible page finished: asks the page whether it has fully loaded and
 * hands the answer to WebArchiveCallback, which saves the reading copy.
 */
public final class ArchiveCheckTask implements Runnable
{
    public final OfflinePageController owner;
    public final int generation;
    public final String url;

    public ArchiveCheckTask(OfflinePageController owner, int generation, String url)
    {
        this.owner = owner;
        this.generation = generation;
        this.url = url;
    }

    @Override
    public final void run()
    {
        this.owner.mainView.evaluateJavascript("document.readyState==='complete'", new WebArchiveCallback(this.owner, this.generation, this.url));
    }
}
