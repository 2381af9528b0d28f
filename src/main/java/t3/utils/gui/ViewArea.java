package t3.utils.gui;

/**
 * The part of the main window that was used last, so that actions know what they act on.
 */
public enum ViewArea {
    RESULTS_TAB
}
