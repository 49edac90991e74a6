// Stands in for the obfuscated Answers name com.crashlytics.android.a.k = com.crashlytics.android.answers.CustomEvent
// (not served): an event name with its attributes, for the local-only Answers stand-in.
package com.crashlytics.android.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public k(String name) {
        this.name = name;
    }

    /** CustomEvent.putCustomAttribute(String, String). */
    public k a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    /** CustomEvent.putCustomAttribute(String, Number). */
    public k a(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
