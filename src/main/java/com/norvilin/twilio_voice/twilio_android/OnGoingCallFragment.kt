/*
 * Shows the in-call screen. onCreate takes the activity-scoped CallViewModel and switches the
 * activity's volume keys to the voice-call stream; onDestroyView restores the previous stream.
 * Once the view exists, it sets the button icons, starts the timer, wires the click handlers, and
 * binds to the current CallConnection from HLCallConnectionService's registry, so that audio-route
 * changes repaint the route button. Call actions go through the ViewModel and audio routing goes
 * to the CallConnection. A VoicePlugin callback refreshes the hold and mute icons whenever the
 * plugin invokes it.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.norvilin.twilio_voice.R
import com.norvilin.twilio_voice.databinding.OnGoingCallBinding
import voice.plugin.CallNotifier
import voice.plugin.VoicePlugin

class OnGoingCallFragment : Fragment() {

  private var callAudio: CallNotifier? = null
  private var binding: OnGoingCallBinding? = null
  /**
   * Saved in onCreate and written back in onDestroyView.
   */
  private var previousVolumeStream = 0
  /**
   * onCreate returns early when context or activity is missing, which leaves this uninitialized;
   * any later use would then throw.
   */
  private lateinit var viewModel: CallViewModel
  /**
   * The notifier is released before the ViewModel ends the call.
   */
  private fun hangUp() {
    callAudio?.release()
    viewModel.endCall()
  }

  /**
   * Looked up fresh on every use, so it always reflects the registry's current connection, or null
   * when there is none.
   */
  private fun getCallConnection(): CallConnection? =
    HLCallConnectionService.getCurrentConnection()

  private fun bindCallConnection() {
    // The listener keeps the icon in sync with later device changes, and the direct call paints
    // the current device right away.
    getCallConnection()?.addListener(AudioDeviceListener { updateAudioDevice(it) })
    updateAudioDevice(getCallConnection()?.currentAudioDevice)
  }

  private fun setupIcons() {
    binding?.audioRouteButton?.setIcon(R.drawable.audio, R.color.icon_tint_regular)
    binding?.holdButton?.setIcon(R.drawable.hold, R.color.icon_tint_regular)
    binding?.keypadButton?.setIcon(R.drawable.keypad, R.color.icon_tint_regular)
    binding?.hangupButton?.setIcon(R.drawable.hangup, R.color.icon_tint_regular)
    binding?.hangupButton?.setBackground(R.drawable.danger_background)
    binding?.muteButton?.setIcon(R.drawable.mute, R.color.icon_tint_regular)
  }

  private fun setupListeners() {
    binding?.hangupButton?.setOnClickListener { onHangupClick(it) }
    binding?.holdButton?.setOnClickListener { onHoldClick(it) }
    binding?.muteButton?.setOnClickListener { onMuteClick(it) }
    binding?.audioRouteButton?.setOnClickListener { onAudioRouteClick(it) }
    binding?.keypadButton?.setOnClickListener { onKeypadClick(it) }

    binding?.keypad?.setOnDigitClick {
      viewModel.sendDigits(it)
    }

    // The callback is registered on the plugin instance for the application context, so it is
    // reached through the activity only while one is attached.
    activity?.let {
      VoicePlugin.getInstance(it.applicationContext).setCallBack {
        updateHoldIcon()
        updateMuteIcon()
      }
    }
  }

  private fun onHangupClick(view: View?) {
    hangUp()
  }

  private fun onHoldClick(view: View?) {
    viewModel.toggleHold()
    updateHoldIcon()
  }

  private fun onMuteClick(view: View?) {
    viewModel.toggleMute()
    updateMuteIcon()
  }

  private fun onAudioRouteClick(view: View?) {
    switchAudioDevice()
  }

  /**
   * Plays slideOutDown when the keypad is visible and slideInUp otherwise, then flips its
   * visibility.
   */
  private fun onKeypadClick(view: View?) {
    val keypadVisible = binding?.keypad?.visibility == View.VISIBLE
    val animRes = if (keypadVisible) R.anim.slide_out_down else R.anim.slide_in_up
    val keypadAnim = AnimationUtils.loadAnimation(context, animRes)
    binding?.keypad?.startAnimation(keypadAnim)
    if (keypadVisible) {
      binding?.keypad?.visibility = View.GONE
    } else {
      binding?.keypad?.visibility = View.VISIBLE
    }
  }

  private fun startCallTimer() {
    // The timer's base is the moment the view is created, so it counts from when this screen
    // appeared.
    binding?.callTimer?.base = SystemClock.elapsedRealtime()
    binding?.callTimer?.start()
    binding?.callerNameText?.text = viewModel.getCallerName()
  }

  /**
   * With exactly two devices, a tap toggles between them without a dialog: for {earpiece, speaker}
   * with the earpiece current, it moves to the speaker. With any other count, a single-choice
   * dialog opens, but only when a current device is known; otherwise nothing happens.
   */
  private fun switchAudioDevice() {
    val currentAudioDevice = getCallConnection()?.currentAudioDevice
    val audioDevices = getCallConnection()?.availableAudioDevices ?: setOf()

    if (audioDevices.size == 2) {
      // Any current device other than the first, null included, moves the selection to the first.
      val nextAudioDevice = if (currentAudioDevice == audioDevices.first())
        audioDevices.elementAt(1) else audioDevices.first()
      updateAudioDevice(nextAudioDevice)
      getCallConnection()?.selectAudioDevice(nextAudioDevice)
      return
    }

    if (currentAudioDevice != null) {
      // The index follows the set's iteration order, the same order used for deviceNames and
      // elementAt. It is -1 when the current device isn't listed, and the dialog then preselects
      // nothing.
      val index = audioDevices.indexOf(currentAudioDevice)
      val deviceNames = audioDevices.map { it.getName() }.toTypedArray()
      val context = context ?: return

      AlertDialog.Builder(
        context,
        android.R.style.Theme_DeviceDefault_Dialog_Alert
      )
        .setTitle(R.string.audio_device)
        .setSingleChoiceItems(deviceNames, index) { dialog, index ->
          onAudioDeviceSelected(audioDevices, dialog, index)
        }
        .create()
        .show()
    }
  }

  /**
   * The dialog is dismissed first. i indexes the same iteration order that built the dialog's
   * names.
   */
  private fun onAudioDeviceSelected(
    audioDevices: Set<AudioDevice>,
    dialog: DialogInterface,
    i: Int
  ) {
    dialog.dismiss()
    val audioDevice = audioDevices.elementAt(i)
    updateAudioDevice(audioDevice)
    getCallConnection()?.selectAudioDevice(audioDevice)
  }


  private fun updateAudioDevice(selectedAudioDevice: AudioDevice?) {
    // Only the speaker gets the active tint and background, and it keeps the generic audio icon.
    val speaker = selectedAudioDevice is AudioDevice.Speakerphone
    val iconRes = when (selectedAudioDevice) {
      is AudioDevice.BluetoothHeadset -> R.drawable.bluetooth
      is AudioDevice.WiredHeadset -> R.drawable.headset
      else -> R.drawable.audio
    }
    binding?.audioRouteButton?.setIcon(iconRes, if (speaker) R.color.icon_tint_active else R.color.icon_tint_regular)
    if (speaker) {
      binding?.audioRouteButton?.setBackground(R.drawable.active_background)
    } else {
      binding?.audioRouteButton?.setBackground(R.drawable.regular_background)
    }
  }

  private fun updateMuteIcon() {
    val mute = viewModel.isMuted
    binding?.muteButton?.setIcon(R.drawable.mute, if (mute) R.color.icon_tint_active else R.color.icon_tint_regular)
    if (mute) binding?.muteButton?.setBackground(R.drawable.active_background) else binding?.muteButton?.setBackground(
      R.drawable.regular_background
    )
  }

  /**
   * Hold state changes the drawable itself, while mute state changes the tint and background.
   */
  private fun updateHoldIcon() {
    val hold = viewModel.isOnHold
    binding?.holdButton?.setIcon(if (hold) R.drawable.hold_active else R.drawable.hold, R.color.icon_tint_regular)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val context = context ?: return
    val activity = activity ?: return
    viewModel = ViewModelProvider(activity)[CallViewModel::class.java]
    // The current stream is saved before it is overridden, so onDestroyView can restore it.
    previousVolumeStream =
      activity.volumeControlStream
    activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
    callAudio = CallNotifier.getInstance(context)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = OnGoingCallBinding.inflate(inflater, container, false)
    // binding was assigned on the line above, so the non-null assertion holds.
    return binding?.root!!
  }


  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onDestroyView() {
    activity?.volumeControlStream = previousVolumeStream
    super.onDestroyView()
  }

  /**
   * startCallTimer reads the ViewModel set in onCreate. bindCallConnection runs last so that its
   * icon update overrides the default audio icon set by setupIcons.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupIcons()
    startCallTimer()
    setupListeners()
    bindCallConnection()
  }
}
