/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). How an invite is accepted.
 */
package com.twilio.voice;

import java.util.ArrayList;
import java.util.List;

public class AcceptOptions {
    final List<AudioCodec> preferredAudioCodecs;

    private AcceptOptions(Builder builder) {
        preferredAudioCodecs = builder.preferredAudioCodecs;
    }

    public static class Builder {
        private List<AudioCodec> preferredAudioCodecs = new ArrayList<>();

        public Builder preferAudioCodecs(List<AudioCodec> codecs) {
            preferredAudioCodecs = codecs;
            return this;
        }

        public AcceptOptions build() {
            return new AcceptOptions(this);
        }
    }
}
