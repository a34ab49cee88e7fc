/*
 * A page action that can be passed as a Parcel: a type string, a page number, a media path, an MTC
 * timing record and a list of click regions. writeToParcel and the Parcel constructor must use the
 * same field order, because Parcel reads values back by position. CREATOR rebuilds an Action from
 * a Parcel.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Action implements Parcelable {
    public String Type;
    public int PageNum;
    public String MediaPath;
    public MTC MTC;
    public List<Region> ClickRegions;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Type);
        dest.writeInt(this.PageNum);
        dest.writeString(this.MediaPath);
        dest.writeParcelable(this.MTC, flags);
        dest.writeList(this.ClickRegions);
    }
    public Action() {
    }
    protected Action(Parcel in) {
        this.Type = in.readString();
        this.PageNum = in.readInt();
        this.MediaPath = in.readString();
        this.MTC = in.readParcelable(MTC.class.getClassLoader());
        // readList adds into an existing list, so an empty ArrayList is made first. Region's class
        // loader lets each element be rebuilt as a Region.
        this.ClickRegions = new ArrayList<>();
        in.readList(this.ClickRegions , Region.class.getClassLoader());
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
