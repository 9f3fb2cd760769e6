package com.net.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * label, totalTime, count and enabled cross a Parcel, and the Parcel constructor must read them in
 * the same order writeToParcel writes them.
 */
public class SessionStat implements Parcelable {
    public String label;
    public long totalTime;
    public int count;
    public boolean enabled;

    public SessionStat(String lb, long total, int count, boolean enab) {
        this.label = lb;
        this.totalTime = total;
        this.count = count;
        this.enabled = enab;
    }

    /**
     * Average time per count, or 0 when the count is not positive.
     */
    public long getAverage() {
        // Integer division truncates: totalTime 10 over count 3 gives 3. A zero or negative count
        // returns 0 instead of dividing.
        return this.count > 0 ? (this.totalTime / this.count) : 0;
    }

    //------------------------------------------------------------------------------------------
    //SECTION: Parcelable support

    public SessionStat(Parcel in) {
        label = in.readString();
        totalTime = in.readLong();
        count = in.readInt();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // A null label is written as an empty string, so it comes back as "" rather than null.
        dest.writeString(this.label != null ? this.label: "");
        dest.writeLong(this.totalTime);
        dest.writeInt(this.count);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Parcelable.Creator<SessionStat> CREATOR = new Parcelable.Creator<SessionStat>() {
        @Override
        public SessionStat createFromParcel(Parcel in) {
            return new SessionStat(in);
        }

        @Override
        public SessionStat[] newArray(int size) {
            return new SessionStat[size];
        }
    };

}
