/*
 * Carries one member's id, nickname and avatar through Android Parcels, using a String map keyed
 * user_id, nickname and avatar. createFromParcel reads into a temporary map and passes it to
 * setData, so both paths share one key set.
 */
package net.renretix.fdtodolist.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableMember implements Parcelable {
	
	private String id;
	private String name;
	private String avatar;

	/**
	 * Keys missing from the map leave the matching field null; extra keys are ignored.
	 */
	public void setData(Map<String, String> datas){
		id = datas.get("user_id");
		name = datas.get("nickname");
		avatar = datas.get("avatar");
	}
	
	/**
	 * Builds a new map on each call, so callers can change it without touching this object.
	 */
	public Map<String, String> getData(){
		Map<String, String> data = new HashMap<String, String>();
		data.put("user_id", id);
		data.put("nickname", name);
		data.put("avatar", avatar);
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel, or values land in the
		// wrong fields on the other side.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(avatar);
	}
	
	public static final Parcelable.Creator<ParcelableMember> CREATOR=new Parcelable.Creator<ParcelableMember>() {
		@Override
		public ParcelableMember createFromParcel(Parcel source) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("user_id", source.readString());
			temp.put("nickname", source.readString());
			temp.put("avatar", source.readString());

			ParcelableMember tag = new ParcelableMember();
			tag.setData(temp);
			return tag;
		}

		@Override
		public ParcelableMember[] newArray(int size) {
			return new ParcelableMember[size];
		}
	};
}
