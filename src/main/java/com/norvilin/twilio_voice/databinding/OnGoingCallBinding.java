/*
 * The binding view binding makes of layout on_going_call: its root and the views that carry an id.
 */
package com.norvilin.twilio_voice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.norvilin.twilio_voice.R;
import com.norvilin.twilio_voice.ui.ActionIcon;
import com.norvilin.twilio_voice.ui.KeyboardView;

/**
 * Holds the root LinearLayout of layout on_going_call and the views in it found by id: the
 * caller's name, the call timer, the mute, hold, keypad, audio-route and hang-up icons, and the
 * keypad. The constructor looks each view up once, and findViewById answers null for an id the
 * layout lacks. inflate always inflates with attach set to false and only then adds the root to
 * parent when attachToParent is true, so parent must be non-null in that case. The root is cast to
 * LinearLayout, so the layout's root element must be one.
 */
public final class OnGoingCallBinding {
    private final LinearLayout rootView;
    public final TextView callerNameText;
    public final Chronometer callTimer;
    public final ActionIcon muteButton;
    public final ActionIcon holdButton;
    public final ActionIcon keypadButton;
    public final ActionIcon audioRouteButton;
    public final ActionIcon hangupButton;
    public final KeyboardView keypad;

    private OnGoingCallBinding(LinearLayout rootView) {
        this.rootView = rootView;
        callerNameText = rootView.findViewById(R.id.callerNameText);
        callTimer = rootView.findViewById(R.id.callTimer);
        muteButton = rootView.findViewById(R.id.muteButton);
        holdButton = rootView.findViewById(R.id.holdButton);
        keypadButton = rootView.findViewById(R.id.keypadButton);
        audioRouteButton = rootView.findViewById(R.id.audioRouteButton);
        hangupButton = rootView.findViewById(R.id.hangupButton);
        keypad = rootView.findViewById(R.id.keypad);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static OnGoingCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.on_going_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new OnGoingCallBinding((LinearLayout) root);
    }
}
