/*
 * Holds one push record as parsed from a server frame, and lets Android pass it between components
 * as a Parcelable.
 */
package com.melvirex.election.connect.message;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
    public int messageId;
    public String appId;
    public int messageLength;
    public byte[] message;
    public int sequence;
    public int flags;
    public long timestamp;

    public PushMessage() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the message bytes follow only
     * when the count before them is positive, so an empty array comes back as null.
     */
    public PushMessage(Parcel in) {
        this.messageId = in.readInt();
        this.appId = in.readString();
        this.messageLength = in.readInt();
        if (in.readInt() > 0) {
            this.message = in.createByteArray();
        }
        this.sequence = in.readInt();
        this.flags = in.readInt();
        this.timestamp = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageId);
        // A null appId is written as empty, so it comes back as an empty string rather than null.
        dest.writeString(this.appId != null ? this.appId : "");
        dest.writeInt(this.messageLength);
        if (this.message == null || this.message.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.message.length);
            dest.writeByteArray(this.message);
        }
        dest.writeInt(this.sequence);
        dest.writeInt(this.flags);
        dest.writeLong(this.timestamp);
    }
}
