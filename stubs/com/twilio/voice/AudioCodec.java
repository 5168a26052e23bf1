/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). An audio codec a call may prefer.
 */
package com.twilio.voice;

public abstract class AudioCodec {
}
