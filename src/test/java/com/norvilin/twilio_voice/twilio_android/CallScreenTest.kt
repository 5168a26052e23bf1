/*
 * Robolectric tests of the incoming-call screens, driven through a Host: each test starts with a
 * fresh Host and a ringing invite. From there, a test answers through the Telecom connection,
 * declines through the notification, or launches InboundCallActivity from an intent it pulls out
 * of a notification or a started-activity queue. It then checks the fragment shown, the views, the
 * plugin's state, the events sent and the services started. Pending intents are never sent; their
 * saved intents are launched or started by hand, and the main looper is idled after each step so
 * queued round trips finish before the asserts.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvilin.twilio_voice.R
import com.norvilin.twilio_voice.ui.ActionIcon
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import voice.plugin.INVITE_SID
import voice.plugin.VoicePlugin
import voice.plugin.app
import voice.plugin.connection
import voice.plugin.invite
import voice.plugin.lastEvent
import voice.plugin.makeCall
import voice.plugin.newHost
import voice.plugin.notifications
import voice.plugin.sentDigits

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private lateinit var host: Host

    /**
     * Runs before every test, so no test sees the Host, events or invite of another.
     */
    @Before
    fun ring() {
        host = newHost()
        host.call("handleMessage", invite())
    }

    /**
     * setup takes the activity through create, start and resume; the idle afterwards lets work
     * that onCreate queued, such as accepting, run before the caller asserts.
     */
    private fun launch(intent: Intent) =
        Robolectric.buildActivity(InboundCallActivity::class.java, intent).setup().get().also { host.idle() }

    /**
     * Answering on the connection makes an activity start; nextStartedActivity takes that intent
     * from the queue, so the screen launched is the one the answer asked for.
     */
    private fun answered(): InboundCallActivity {
        connection().onAnswer()
        return launch(shadowOf(app).nextStartedActivity)
    }

    /**
     * Counts rather than just finds matching log lines, so a test can tell one rejection from two.
     */
    private fun rejections() = ShadowLog.getLogsForTag("CallInvite").count { it.msg == "$INVITE_SID rejected" }

    private fun rejected() = rejections() > 0

    /**
     * single() throws on zero or several fragments, so this also asserts that exactly one is
     * shown.
     */
    private fun ongoingCallShown(activity: InboundCallActivity) =
        activity.supportFragmentManager.fragments.single() is OnGoingCallFragment

    /**
     * Reads the intent the PendingIntent wraps, so the test can launch or start it itself.
     */
    private fun PendingIntent.run() = shadowOf(this).savedIntent

    @Test
    fun answerShowsTheInCallScreen() {
        val activity = answered()
        assertTrue(ongoingCallShown(activity))
        assertEquals("Ada Lovelace", activity.findViewById<TextView>(R.id.callerNameText).text.toString())
        assertEquals(Connection.STATE_ACTIVE, connection().state)
        assertTrue(host.events.any { it["event"] == "connected" })
    }

    @Test
    fun telecomRejectionOrDeclineRejectsTheInvite() {
        val connection = connection()
        // The decline action is read from the one incoming notification before any rejection runs,
        // since the rejection service cancels that notification.
        val decline = notifications.allNotifications.single().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.run()
        connection.onReject()
        // The two paths are started one after the other: onReject's started service and the
        // decline action, so each path must reject once for the count of 2.
        for (intent in listOf(shadowOf(app).nextStartedService, decline)) {
            Robolectric.buildService(InboundCallRejectionService::class.java, intent).create().startCommand(0, 1)
        }
        assertEquals(2, rejections())
        assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
        assertEquals(0, notifications.allNotifications.size)
        assertNull(VoicePlugin.getInstance(app).callInvite)
    }

    @Test
    fun fullScreenScreenAcceptsOrRejects() {
        // The same full-screen intent is launched twice: the first screen rejects and finishes,
        // the second accepts, and the idle after the click lets the accept finish before the
        // fragment check.
        val fullScreen = notifications.allNotifications.single().fullScreenIntent.run()
        val rejecting = launch(fullScreen)
        assertEquals("Ada Lovelace", rejecting.findViewById<TextView>(R.id.incomingCallerName).text.toString())
        rejecting.findViewById<View>(R.id.rejectButton).performClick()
        assertTrue(rejected())
        assertTrue(rejecting.isFinishing)
        val accepting = launch(fullScreen)
        accepting.findViewById<View>(R.id.acceptButton).performClick()
        host.idle()
        assertTrue(ongoingCallShown(accepting))
    }

    @Test
    fun inCallButtonsDriveTheCall() {
        val activity = answered()
        val controller = VoicePlugin.getInstance(app).twilioManager!!
        // Each click idles the looper, so the next assert sees the state the click produced.
        fun click(id: Int) = activity.findViewById<View>(id).performClick().also { host.idle() }
        // Answers the drawable resource id inside the icon's child ImageView, which is how the
        // active or held state is told apart.
        fun image(button: Int, image: Int) =
            shadowOf(activity.findViewById<ActionIcon>(button).findViewById<ImageView>(image).drawable).createdFromResId

        click(R.id.muteButton)
        assertTrue(controller.isMuted())
        assertEquals(R.drawable.active_background, image(R.id.muteButton, R.id.action_icon_background))
        click(R.id.holdButton)
        assertTrue(controller.isOnHold())
        assertEquals(R.drawable.hold_active, image(R.id.holdButton, R.id.action_icon_image))
        click(R.id.keypadButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keypad).visibility)
        click(R.id.keyboard_key_5)
        assertTrue(sentDigits("5"))
        // The route request passes through Host's connection shadow, which reports the requested
        // endpoint back to the connection.
        click(R.id.audioRouteButton)
        assertTrue(connection().currentAudioDevice is AudioDevice.Speakerphone)
        assertEquals(R.drawable.active_background, image(R.id.audioRouteButton, R.id.action_icon_background))
        click(R.id.hangupButton)
        assertEquals("disconnected", host.lastEvent())
        assertNull(VoicePlugin.getInstance(app).twilioManager)
    }

    @Test
    fun ongoingNotificationReopensTheCall() {
        answered()
        // Answering starts OnGoingCallService; its foreground notification's content intent
        // reopens the call. After reset the relaunch must finish, the branch the activity takes
        // when the plugin holds no call.
        val service = Robolectric.buildService(OnGoingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val reopen = shadowOf(service).lastForegroundNotification.contentIntent.run()
        assertTrue(ongoingCallShown(launch(reopen)))
        VoicePlugin.getInstance(app).reset()
        assertTrue(launch(reopen).isFinishing)
    }

    @Test
    fun ongoingCallServiceAndItsHangUpAction() {
        // An outgoing call starts the same service; its hang-up action runs CallHangupService,
        // which disconnects the plugin's current call.
        host.call("makeCall", makeCall())
        val service = Robolectric.buildService(OnGoingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val hangUp = notification.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.run()
        Robolectric.buildService(CallHangupService::class.java, hangUp).create().startCommand(0, 1)
        host.idle()
        assertEquals("disconnected", host.lastEvent())
    }

    @Test
    fun ongoingCallServiceStopsWithoutMicrophone() {
        // With the microphone denied, answering asks for RECORD_AUDIO and starts no service; a
        // service started by hand stops itself and never shows a foreground notification.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = answered()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)
        val service = Robolectric.buildService(OnGoingCallService::class.java, Intent(app, OnGoingCallService::class.java)).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
