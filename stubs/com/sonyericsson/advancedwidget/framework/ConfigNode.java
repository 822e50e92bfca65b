package com.sonyericsson.advancedwidget.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the launcher's per-widget configuration node: a set of named string attributes.
 */
public class ConfigNode {

    private final Map<String, String> mAttributes = new HashMap<String, String>();

    /**
     * @return The value, or null when the attribute is not set.
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    Map<String, String> getAttributes() {
        return mAttributes;
    }
}
