package t3.utils;

/**
 * What the person did in the trial dialog.
 */
public enum TrialDialogResult {
    DIALOG_CLOSED,
    RENEW_TRIAL_FINISHED,
    RENEW_TRIAL_CANCELED,
    PRODUCT_PAGE_OPENED;

    /**
     * True when the person renewed the trial, which lifts the limits of the licence they had.
     */
    public static boolean wasBoosted(TrialDialogResult result) {
        // Canceling, only opening the product page, or a null result all give false.
        return result == RENEW_TRIAL_FINISHED;
    }
}
