package com.sonyericsson.expandablewidget;

import android.content.Context;

import com.sonyericsson.expandablewidget.proxy.Proxy;

import java.util.UUID;

/**
 * The collapsed widget's end of the link: it hears what the {@link ExpandedProxy} of the same
 * widget id sends, and sends to it.
 */
public class CollapsedProxy extends Proxy {

    public CollapsedProxy(Context context, UUID widgetId) {
        // Passes its own class, then the peer's; ExpandedProxy passes the same two in the opposite
        // order.
        super(context, widgetId, CollapsedProxy.class, ExpandedProxy.class);
    }
}
