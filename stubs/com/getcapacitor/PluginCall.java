// Stand-in for Capacitor's PluginCall: the options of one call from the web side, and its answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> answer;

    /** Host: the call's options, and where its answer (or each event, for a listener) goes. */
    public PluginCall(JSObject data, Consumer<JSObject> answer) {
        this.data = data;
        this.answer = answer;
    }

    public boolean hasOption(String name) {
        return data.has(name) && !data.isNull(name);
    }

    public String getString(String name) {
        return hasOption(name) ? data.optString(name) : null;
    }

    public Integer getInt(String name) {
        return hasOption(name) ? data.optInt(name) : null;
    }

    public Long getLong(String name) {
        return hasOption(name) ? data.optLong(name) : null;
    }

    public Boolean getBoolean(String name) {
        return hasOption(name) ? data.optBoolean(name) : null;
    }

    public JSArray getArray(String name) {
        JSONArray a = data.optJSONArray(name);
        try {
            return a == null ? null : new JSArray(a.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.accept(result);
    }
}
