/*
 * Holds an index and a telecom string and implements Parcelable so instances can be carried in
 * Intents and Bundles. writeToParcel writes the int and then the string. readFromParcel, reached
 * through CREATOR and the Parcel constructor, reads them back in that same order. The two methods
 * must keep that order in step.
 */
package com.zenrarex.xkguard.struct;

import android.os.Parcel;
import android.os.Parcelable;

public class TelecomInfo implements Parcelable
{
    private int index = 0;
    private String telecom = "";

    public int GetIndex()
    {
        return index;
    }

    public String GetTelecom()
    {
        return telecom;
    }

    public TelecomInfo(int _index, String _telecom)
    {
        index = _index;
        telecom = _telecom;
    }

    public static final Creator<TelecomInfo> CREATOR = new Creator<TelecomInfo>()
    {
        public TelecomInfo createFromParcel(Parcel in)
        { return new TelecomInfo(in);}

        public TelecomInfo[] newArray(int size)
        { return new TelecomInfo[size]; }
    };

    public TelecomInfo(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(index);
        dest.writeString(telecom);
    }

    /**
     * Must mirror writeToParcel exactly: reordering either side shifts the fields so the int and
     * string are read from the wrong positions.
     */
    private void readFromParcel(Parcel in)
    {
        index = in.readInt();
        telecom = in.readString();
    }
}
