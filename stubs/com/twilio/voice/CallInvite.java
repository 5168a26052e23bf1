/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). An incoming call's invite, as a push payload
 * brings it; it travels in intents and bundles. Accepting reports the connection through the
 * listener; a rejection is written to the log.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class CallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;
    private final Map<String, String> customParameters;

    CallInvite(String callSid, String from, String to, Map<String, String> customParameters) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.customParameters = customParameters;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public Call accept(Context context, AcceptOptions acceptOptions, Call.Listener listener) {
        Call call = new Call(callSid, from, to, listener);
        Voice.post(() -> listener.onConnected(call));
        return call;
    }

    public void reject(Context context) {
        Log.i("CallInvite", callSid + " rejected");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeMap(customParameters);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            String callSid = in.readString();
            String from = in.readString();
            String to = in.readString();
            Map<String, String> parameters = new HashMap<>();
            in.readMap(parameters, String.class.getClassLoader());
            return new CallInvite(callSid, from, to, parameters);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
