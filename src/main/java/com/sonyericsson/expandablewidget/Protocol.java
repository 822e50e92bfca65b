package com.sonyericsson.expandablewidget;

/**
 * Request names and parameter keys used between the collapsed widget and the
 * expanded activity.
 */
public class Protocol {

    /**
     * Expanded activity to collapsed widget: show the widget again.
     * The response is sent once the widget has been shown.
     */
    public static final String REQUEST_SHOW_WIDGET =
            "com.sonyericsson.expandablewidget.requestShowWidget";

    /**
     * Expanded activity to collapsed widget: hide the widget.
     */
    public static final String REQUEST_HIDE_WIDGET =
            "com.sonyericsson.expandablewidget.requestHideWidget";

    /**
     * Expanded activity to collapsed widget. Get the current widget bounds.
     */
    public static final String REQUEST_WIDGET_BOUNDS =
            "com.sonyericsson.expandablewidget.requestWidgetBounds";

    /**
     * Expanded activity to collapsed widget. Get the current widget snapshot.
     */
    public static final String REQUEST_WIDGET_SNAPSHOT =
            "com.sonyericsson.expandablewidget.requestWidgetSnapshot";

    /**
     * Key of the result in a response bundle.
     */
    public static final String PARAM_RESULT =
            "com.sonyericsson.expandablewidget.paramResult";

    /**
     * Expanded activity to collapsed widget: send a snapshot.
     */
    public static final String SEND_SNAPSHOT =
            "com.sonyericsson.expandablewidget.sendSnapshot";

    /**
     * Key of the main parameter of a request.
     */
    public static final String PARAM_MAIN =
            "com.sonyericsson.expandablewidget.paramMain";

    /**
     * Intent extra: id of the widget that started the expanded activity.
     */
    public static final String TRANSFER_WIDGET_ID =
            "com.sonyericsson.expandablewidget.transferWidgetId";

    /**
     * Intent extra: screen bounds of the widget that started the expanded
     * activity.
     */
    public static final String TRANSFER_WIDGET_BOUNDS =
            "com.sonyericsson.expandablewidget.transferWidgetBounds";

}
