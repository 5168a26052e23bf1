/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). Its entry points together with the part of its
 * cloud they reach: token (un)registration, push payloads and outgoing calls. An access token is
 * well formed when it is a JWT (three non-empty dot-separated parts). Answers come on the main
 * looper, a round trip later.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Voice {
    public enum RegistrationChannel { FCM }

    static final int INVALID_ACCESS_TOKEN = 20101;
    static final int INVALID_DEVICE_TOKEN = 31400;
    static final long ROUND_TRIP_MILLIS = 50;

    private Voice() {
    }

    /** The cloud's answers reach the main looper after a network round trip. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ROUND_TRIP_MILLIS);
    }

    static boolean isWellFormed(String accessToken) {
        String[] parts = accessToken.split("\\.", -1);
        if (parts.length != 3) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static RegistrationException checkTokens(String accessToken, String fcmToken) {
        if (!isWellFormed(accessToken)) {
            return new RegistrationException(INVALID_ACCESS_TOKEN, "Invalid access token");
        }
        if (fcmToken.trim().isEmpty()) {
            return new RegistrationException(INVALID_DEVICE_TOKEN, "Invalid device token");
        }
        return null;
    }

    public static void register(String accessToken, RegistrationChannel channel, String fcmToken, RegistrationListener listener) {
        RegistrationException error = checkTokens(accessToken, fcmToken);
        post(() -> {
            if (error == null) {
                listener.onRegistered(accessToken, fcmToken);
            } else {
                listener.onError(error, accessToken, fcmToken);
            }
        });
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String fcmToken, UnregistrationListener listener) {
        RegistrationException error = checkTokens(accessToken, fcmToken);
        post(() -> {
            if (error == null) {
                listener.onUnregistered(accessToken, fcmToken);
            } else {
                listener.onError(error, accessToken, fcmToken);
            }
        });
    }

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String callSid = data.get("twi_call_sid");
        String type = data.get("twi_message_type");
        if (callSid == null) {
            return false;
        }
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(callSid, data.get("twi_from"), data.get("twi_to"), decodeParams(data.get("twi_params"))));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(callSid), null);
            return true;
        }
        return false;
    }

    /** "a=1&b=x%20y" gives {a=1, b=x y}. */
    private static Map<String, String> decodeParams(String params) {
        Map<String, String> result = new HashMap<>();
        if (params == null || params.isEmpty()) {
            return result;
        }
        for (String pair : params.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /** A call to the params' "To" under a new SID: ringing, then connected. */
    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
        Call call = new Call(sid, connectOptions.params.get("From"), connectOptions.params.get("To"), listener);
        if (!isWellFormed(connectOptions.accessToken)) {
            post(() -> listener.onConnectFailure(call, new CallException(INVALID_ACCESS_TOKEN, "Invalid access token")));
        } else {
            post(() -> listener.onRinging(call));
            post(() -> listener.onConnected(call));
        }
        return call;
    }
}
