/*
 * Parcelable dictionary entry with Word, Phon and Expl strings and an MTC record, plus a Gson
 * helper that reads a JSON object into a map of entries. The Parcel order is Word, Phon, Expl,
 * then MTC, in both directions.
 */
package com.dorlavel.discovery.Object;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class Dic implements Parcelable {
    public String Word;
    public String Phon;
    public String Expl;
    public MTC MTC;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Word);
        dest.writeString(this.Phon);
        dest.writeString(this.Expl);
        dest.writeParcelable(this.MTC, flags);
    }
    public Dic() {
    }
    protected Dic(Parcel in) {
        this.Word = in.readString();
        this.Phon = in.readString();
        this.Expl = in.readString();
        this.MTC = in.readParcelable(MTC.class.getClassLoader());
    }

    public static final Creator<Dic> CREATOR = new Creator<Dic>() {
        @Override
        public Dic createFromParcel(Parcel source) {
            return new Dic(source);
        }

        @Override
        public Dic[] newArray(int size) {
            return new Dic[size];
        }
    };

    /**
     * Gson maps each top-level JSON key to a Dic. The reader is wrapped but not closed here, so
     * the caller still owns it and must close it.
     */
    public static Map<String,Dic> ParserFromJson(InputStreamReader reader) {
        Gson gson = new Gson();
        return gson.fromJson(new BufferedReader(reader), new TypeToken<Map<String, Dic>>(){}.getType());
    }
}
