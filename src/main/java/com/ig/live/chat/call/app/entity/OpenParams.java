/*
 * Holds the parameters for opening a page (a url, a full-screen flag, plugin names and an act id)
 * and carries them between Android components as a Parcelable.
 */
package com.ig.live.chat.call.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OpenParams implements android.os.Parcelable {
	public String url;
	public int isFullScreen;
	public ArrayList<String> pluginList;
	public String actId;

	public OpenParams() {
	}

	public OpenParams(String url, ArrayList<String> pluginList) {
		this.url = url;
		this.pluginList = pluginList;
		isFullScreen = 1; // 默认全屏
	}

	public OpenParams(String url, String actId, int isFullScreen, ArrayList<String> pluginList) {
		this.url = url;
		this.isFullScreen = isFullScreen;
		this.pluginList = pluginList;
		this.actId = actId;
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them: url, pluginList,
	 * isFullScreen, actId. Changing the order on only one side misreads every field that follows.
	 */
	protected OpenParams(Parcel in) {
		this.url = in.readString();
		this.pluginList = in.createStringArrayList();
		this.isFullScreen = in.readInt();
		this.actId = in.readString();
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeStringList(this.pluginList);
		dest.writeInt(this.isFullScreen);
		dest.writeString(this.actId);
	}

	/**
	 * Lets Android rebuild instances, and arrays of them, from a Parcel through the protected
	 * constructor.
	 */
	public static final Creator<OpenParams> CREATOR = new Creator<OpenParams>() {
		@Override public OpenParams createFromParcel(Parcel source) {
			return new OpenParams(source);
		}

		@Override public OpenParams[] newArray(int size) {
			return new OpenParams[size];
		}
	};
}
