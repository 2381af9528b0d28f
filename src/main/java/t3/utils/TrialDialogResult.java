package t3.utils;

/**
 * What the person did in the trial dialog.
 */
public enum TrialDialogResult {
    DIALOG_CLOSED,
    RENEW_TRIAL_FINISHED,
    RENEW_TRIAL_CANCELED,
    PRODUCT_PAGE_OPENED
}
