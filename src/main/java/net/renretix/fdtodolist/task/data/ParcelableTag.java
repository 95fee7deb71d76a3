package net.renretix.fdtodolist.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries one tag between the task screen and the tag editor as two strings. The map keys uid and
 * name are the same in setData and getData, so a map survives the round trip.
 */
public class ParcelableTag implements Parcelable {

	private String uid;
	private String name;

	public void setData(Map<String, String> datas) {
		uid = datas.get("uid");
		name = datas.get("name");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("name", name);
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<ParcelableTag> CREATOR = new Parcelable.Creator<ParcelableTag>() {
		@Override
		public ParcelableTag createFromParcel(Parcel source) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("uid", source.readString());
			temp.put("name", source.readString());

			ParcelableTag tag = new ParcelableTag();
			tag.setData(temp);
			return tag;
		}

		@Override
		public ParcelableTag[] newArray(int size) {
			return new ParcelableTag[size];
		}
	};
}
