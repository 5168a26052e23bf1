/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). A call's failure.
 */
package com.twilio.voice;

public class CallException extends VoiceException {
    public CallException(int errorCode, String message) {
        super(errorCode, message);
    }
}
