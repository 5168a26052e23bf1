/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). The PCMU codec.
 */
package com.twilio.voice;

public class PcmuCodec extends AudioCodec {
}
