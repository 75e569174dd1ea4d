// Stand-in for Capacitor's Plugin (the bridge, the plugin's host, is served by no registry):
// only what VpPlayerPlugin calls, plus the host's part: hand in the activity, add listeners.
package com.getcapacitor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Activity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    /** Host: the activity of the app that holds the plugin; then the host calls load(). */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host once the plugin has its activity. */
    public void load() {
    }

    /** Host: the call (option "eventName") is answered once for each event of that name. */
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }
}
