/*
 * Stand-in for the Twilio Voice SDK, which cannot be had here (Android-only native libraries, an
 * unserved dependency and an unreachable cloud). What an outgoing call is made with: the access
 * token and the params handed to the call.
 */
package com.twilio.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectOptions {
    final String accessToken;
    final Map<String, String> params;
    final List<AudioCodec> preferredAudioCodecs;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        params = builder.params;
        preferredAudioCodecs = builder.preferredAudioCodecs;
    }

    public static class Builder {
        private final String accessToken;
        private Map<String, String> params = new HashMap<>();
        private List<AudioCodec> preferredAudioCodecs = new ArrayList<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder preferAudioCodecs(List<AudioCodec> codecs) {
            preferredAudioCodecs = codecs;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
