/*
 * Carries one subtask's uid, name, sequence and status through Android Parcels, converting to and
 * from a String map with those same four keys. createFromParcel fills a temporary map and passes
 * it through setData, so reading and writing share one key set.
 */
package net.renretix.fdtodolist.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableSubtask implements Parcelable {
	
	private String uid;
	private String name;
	private String sequence;
	private String status;

	/**
	 * Missing keys leave fields null; sequence and status stay as strings and are never parsed
	 * here.
	 */
	public void setData(Map<String, String> datas){
		uid = datas.get("uid");
		name = datas.get("name");
		sequence = datas.get("sequence");
		status = datas.get("status");
	}
	
	/**
	 * Returns a fresh map on each call, holding null for any field never set.
	 */
	public Map<String, String> getData(){
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("name", name);
		data.put("sequence", sequence);
		data.put("status", status);
		
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must follow the same four-field order that createFromParcel reads back.
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(sequence);
		dest.writeString(status);
	}
	
	public static final Parcelable.Creator<ParcelableSubtask> CREATOR=new Parcelable.Creator<ParcelableSubtask>() {
		@Override
		public ParcelableSubtask createFromParcel(Parcel source) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("uid", source.readString());
			temp.put("name", source.readString());
			temp.put("sequence", source.readString());
			temp.put("status", source.readString());

			ParcelableSubtask tag = new ParcelableSubtask();
			tag.setData(temp);
			return tag;
		}

		@Override
		public ParcelableSubtask[] newArray(int size) {
			return new ParcelableSubtask[size];
		}
	};
}
