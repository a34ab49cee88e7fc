/*
 * Parcelable click region whose Points are kept as strings, not as Point objects. The list goes
 * out through writeStringList and comes back from createStringArrayList as a new ArrayList, so a
 * Region rebuilt from a Parcel has its own list.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Region implements Parcelable {
    public List<String> Points;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.Points);
    }
    public Region() {
    }
    protected Region(Parcel in) {
        this.Points = in.createStringArrayList();
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel source) {
            return new Region(source);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
