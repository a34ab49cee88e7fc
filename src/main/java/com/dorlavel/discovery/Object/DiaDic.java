/*
 * Parcelable word marker with an index, a length, the word text and an isTerm flag. The boolean
 * travels as one byte, 1 for true and 0 for false. The Parcel constructor reads the fields in the
 * same order that writeToParcel writes them.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

public class DiaDic implements Parcelable {
    public int index;
    public int length;
    public String Word;
    public boolean isTerm;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeInt(this.length);
        dest.writeString(this.Word);
        dest.writeByte(this.isTerm ? (byte) 1 : (byte) 0);
    }

    public DiaDic() {
    }

    protected DiaDic(Parcel in) {
        this.index = in.readInt();
        this.length = in.readInt();
        this.Word = in.readString();
        // Any nonzero byte reads back as true.
        this.isTerm = in.readByte() != 0;
    }

    public static final Creator<DiaDic> CREATOR = new Creator<DiaDic>() {
        @Override
        public DiaDic createFromParcel(Parcel source) {
            return new DiaDic(source);
        }

        @Override
        public DiaDic[] newArray(int size) {
            return new DiaDic[size];
        }
    };
}
