/*
 * Parcelable page with a number, a path, a list of Action items, and a width and height. Fields go
 * into the Parcel as int, string, list, int, int, and the Parcel constructor must read them back
 * in exactly that order.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Page implements Parcelable {
    public int Num;
    public String Path;
    public List<Action> Actions;
    public int Width;
    public int Height;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.Num);
        dest.writeString(this.Path);
        dest.writeList(this.Actions);
        dest.writeInt(this.Width);
        dest.writeInt(this.Height);
    }
    public Page() {
    }
    protected Page(Parcel in) {
        this.Num = in.readInt();
        this.Path = in.readString();
        // readList fills an existing list, so an empty one is made first. Action's class loader
        // lets each nested Action be rebuilt, along with its MTC and regions.
        this.Actions = new ArrayList<>();
        in.readList(this.Actions , Action.class.getClassLoader());
        this.Width = in.readInt();
        this.Height = in.readInt();
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

}
