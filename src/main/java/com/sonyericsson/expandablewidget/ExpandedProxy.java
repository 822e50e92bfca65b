package com.sonyericsson.expandablewidget;

import android.content.Context;

import com.sonyericsson.expandablewidget.proxy.Proxy;

import java.util.UUID;

/**
 * The expanded activity's end of the link: it hears what the {@link CollapsedProxy} of the same
 * widget id sends, and sends to it.
 */
public class ExpandedProxy extends Proxy {

    public ExpandedProxy(Context context, UUID widgetId) {
        // Passes its own class, then the peer's; CollapsedProxy passes the same two in the
        // opposite order.
        super(context, widgetId, ExpandedProxy.class, CollapsedProxy.class);
    }
}
