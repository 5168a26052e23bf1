/*
 * Stand-in for the Flutter engine's side (the Flutter embedding is not served here). The engine's
 * messenger: it keeps, under each channel's name, the handler that the channel registers (a
 * MethodChannel.MethodCallHandler or an EventChannel.StreamHandler), through which the engine
 * delivers method calls and asks for events; null removes it.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
