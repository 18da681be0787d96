/*
 * Carries one history entry's title, URL and icon bitmap between Android components as a
 * Parcelable. Both the parcel constructor and CREATOR go through readFromParcel, which must read
 * fields in the same order that writeToParcel writes them.
 */
package com.zenrarex.xkbrowser;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class xkHistoryParcel implements Parcelable {
	private String title = "";
	private String url = "";
	private Bitmap icon = null;

	public xkHistoryParcel() {
	}

	public xkHistoryParcel(String strTitle, String strUrl, Bitmap bmIcon) {
		title = strTitle;
		icon = bmIcon;
		set_strUrl(strUrl);
	}

	public xkHistoryParcel(Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is title, URL, icon, and readFromParcel reads them back by position, so
	 * changing the order on one side only mixes up the fields.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeParcelable(icon, flags);

	}

	public void readFromParcel(Parcel in) {
		// The Bitmap class loader is the one readParcelable uses to rebuild the icon.
		final ClassLoader cl = Bitmap.class.getClassLoader();

		title = in.readString();
		url = in.readString();
		icon = in.readParcelable(cl);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public xkHistoryParcel createFromParcel(Parcel in) {
			return new xkHistoryParcel(in);
		}

		public xkHistoryParcel[] newArray(int size) {
			return new xkHistoryParcel[size];
		}
	};

	public String get_strTitle() {
		return title;

	}

	public void set_strTitle(String title) {
		this.title = title;
	}

	public Bitmap get_bmIcon() {
		return icon;

	}

	public void set_bmIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String get_strUrl() {
		return url;

	}

	public void set_strUrl(String url) {
		this.url = url;
	}

}
