package de.rennotia.android.sdk;

import android.content.Intent;

/**
 * Entry point of the SDK for the app: tells Honestly pushes apart from the app's own GCM messages.
 */
public final class HonestlySDK {

    /** Extra that marks an Honestly push, with the value {@link #TYPE_MSG}. */
    public static final String EXTRA_TYPE = "honestly_type";
    public static final String EXTRA_TITLE = "honestly_title";
    public static final String EXTRA_MESSAGE = "honestly_message";
    public static final String TYPE_MSG = "msg";

    private HonestlySDK() {
    }

    public enum HonestlyGCMMessageType { NONE, PUSH_NOT_TYPE_MSG }

    public static class HonestlyGCMMessage {
        public HonestlyGCMMessageType type = HonestlyGCMMessageType.NONE;
        public String title;
        public String message;
    }

    /**
     * Never null: type NONE when the message does not come from Honestly.
     */
    public static HonestlyGCMMessage getHonestlyGCMMessage(Intent gcmIntent) {
        HonestlyGCMMessage msg = new HonestlyGCMMessage();
        if (TYPE_MSG.equals(gcmIntent.getStringExtra(EXTRA_TYPE))) {
            msg.type = HonestlyGCMMessageType.PUSH_NOT_TYPE_MSG;
            msg.title = gcmIntent.getStringExtra(EXTRA_TITLE);
            msg.message = gcmIntent.getStringExtra(EXTRA_MESSAGE);
        }
        return msg;
    }
}
