/*
 * Carries a subtask check record (uid, child task id, status) through Android Parcels, converting
 * to and from a String map. The subTaskId field is stored under the map key child_task_id, and
 * createFromParcel rebuilds instances through setData with that key.
 */
package net.renretix.fdtodolist.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableSubtaskCheck implements Parcelable {
	
	private String uid;
	private String subTaskId;
	private String status;

	/**
	 * Note the key child_task_id feeds subTaskId; absent keys leave fields null.
	 */
	public void setData(Map<String, String> datas){
		uid = datas.get("uid");
		subTaskId = datas.get("child_task_id");
		status = datas.get("status");
	}
	
	public Map<String, String> getData(){
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("child_task_id", subTaskId);
		data.put("status", status);
		
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the three reads in createFromParcel.
		dest.writeString(uid);
		dest.writeString(subTaskId);
		dest.writeString(status);
	}
	
	/**
	 * Android finds this public static field by name when it rebuilds instances.
	 */
	public static final Parcelable.Creator<ParcelableSubtaskCheck> CREATOR=new Parcelable.Creator<ParcelableSubtaskCheck>() {
		@Override
		public ParcelableSubtaskCheck createFromParcel(Parcel source) {
			Map<String, String> temp = new HashMap<String, String>();
			temp.put("uid", source.readString());
			temp.put("child_task_id", source.readString());
			temp.put("status", source.readString());

			ParcelableSubtaskCheck tag = new ParcelableSubtaskCheck();
			tag.setData(temp);
			return tag;
		}

		@Override
		public ParcelableSubtaskCheck[] newArray(int size) {
			return new ParcelableSubtaskCheck[size];
		}
	};
}
