/*
 * The plugin's start, as the Flutter engine calls it. Attached to the engine, it puts VoicePlugin
 * on the method channel and CallEventListener on the event channel; attached to an activity, it
 * hands the activity to VoicePlugin. Detaching drops the handlers.
 */
package voice.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class VoiceFlutterPlugin : FlutterPlugin, ActivityAware {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).apply {
            setMethodCallHandler(VoicePlugin.getInstance(binding.applicationContext))
        }
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).apply {
            setStreamHandler(CallEventListener.getInstance())
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        VoicePlugin.getInstance(binding.activity.applicationContext).attachActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {}

    companion object {
        const val METHOD_CHANNEL = "voice_plugin/methods"
        const val EVENT_CHANNEL = "voice_plugin/events"
    }
}
