/*
 * Stand-in for the Flutter engine's side (the Flutter embedding is not served here). The host's
 * activity, as the engine hands it to an ActivityAware plugin.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
