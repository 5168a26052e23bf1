/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). One call: its SID and parties, its mute and hold
 * state, and the listener it reports to on the main looper, as the cloud would. Digits sent are
 * written to the log.
 */
package com.twilio.voice;

import android.util.Log;
import java.util.Set;

public class Call {
    public enum CallQualityWarning {
        WARN_HIGH_JITTER,
        WARN_LOW_MOS,
        WARN_HIGH_PACKET_LOSS,
        WARN_HIGH_RTT,
        WARN_CONSTANT_AUDIO_IN_LEVEL
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);

        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings, Set<CallQualityWarning> previousWarnings);
    }

    private final String sid;
    private final String from;
    private final String to;
    private final Listener listener;
    private boolean muted;
    private boolean onHold;

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void hold(boolean hold) {
        onHold = hold;
    }

    public void sendDigits(String digits) {
        Log.i("Call", sid + " sent digits " + digits);
    }

    public void disconnect() {
        Voice.post(() -> listener.onDisconnected(this, null));
    }
}
