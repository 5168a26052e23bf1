/*
 * Stand-in for the Flutter engine's side (the Flutter embedding is not served here). A plugin that
 * is told of the host's activity.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
