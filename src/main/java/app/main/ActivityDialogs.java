package app.main;

/** The activity whose dialogs FinishOnClickListener answers. */
public final class ActivityDialogs {
    public final MainActivity host;

    public ActivityDialogs(MainActivity host) {
        this.host = host;
    }
}
