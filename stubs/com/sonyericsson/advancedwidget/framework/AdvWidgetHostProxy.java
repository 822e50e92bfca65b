package com.sonyericsson.advancedwidget.framework;

/**
 * Stand-in for the launcher side that a widget talks to while it is being added; the launcher
 * implements it and hands it in through {@link AdvWidget#init(AdvWidgetHostProxy)}.
 */
public interface AdvWidgetHostProxy {

    /**
     * Asks the launcher to let the user pick one of several widget styles. The launcher answers
     * through {@link AdvWidget#onWidgetPicked(int)} with the index of the picked title.
     *
     * @param packageName The widget's package.
     * @param title The picker title.
     * @param titles One title for each style.
     * @param icons One icon for each style, or null.
     */
    void showWidgetPicker(String packageName, String title, String[] titles, int[] icons);

    /**
     * Reports the result of a configuration that configure left pending: 1 on success, -1 on
     * failure.
     */
    void onConfigured(int result);
}
