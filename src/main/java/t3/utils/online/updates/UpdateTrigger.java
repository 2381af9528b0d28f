package t3.utils.online.updates;

/**
 * What started an update download: the scheduled update at start-up, the silent background
 * download, or the person in an update dialog.
 */
public enum UpdateTrigger
{
    STARTUP,
    AUTO,
    /**
     * Passed by the Download Now buttons of the update dialogs.
     */
    MANUAL
}
