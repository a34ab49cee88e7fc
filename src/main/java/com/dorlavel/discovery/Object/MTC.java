/*
 * Parcelable timing record with a number, a key, mtc_begin and mtc_end values and an mtc_continue
 * flag. PhraseAdapter copies mtc_begin and mtc_end into each row for its click callback. The
 * Parcel constructor reads in the order that writeToParcel writes: int, string, int, int, then a
 * byte that is nonzero for true.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

public class MTC implements Parcelable {
    public int no;
    public String key;
    public int mtc_begin;
    public int mtc_end;
    public boolean mtc_continue;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.no);
        dest.writeString(this.key);
        dest.writeInt(this.mtc_begin);
        dest.writeInt(this.mtc_end);
        dest.writeByte(this.mtc_continue ? (byte) 1 : (byte) 0);
    }
    public MTC() {
    }
    protected MTC(Parcel in) {
        this.no = in.readInt();
        this.key = in.readString();
        this.mtc_begin = in.readInt();
        this.mtc_end = in.readInt();
        this.mtc_continue = in.readByte() != 0;
    }

    public static final Creator<MTC> CREATOR = new Creator<MTC>() {
        @Override
        public MTC createFromParcel(Parcel source) {
            return new MTC(source);
        }

        @Override
        public MTC[] newArray(int size) {
            return new MTC[size];
        }
    };
}
