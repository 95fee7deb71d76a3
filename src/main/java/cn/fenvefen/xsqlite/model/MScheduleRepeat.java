package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;

import java.util.Map;

/**
 * Model for the repeat rules of schedules.
 */
public class MScheduleRepeat extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MScheduleRepeat(String teamId) {
		super();
		this.teamId = TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId);
		setDb(GroupDB.getInstance());
		setTableName(TScheduleRepeat.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TScheduleRepeat().init(TScheduleRepeat.Table_Name, TScheduleRepeat.Table_ID,
				TScheduleRepeat.Field_Uid,
				TScheduleRepeat.hasCreate, TScheduleRepeat.hasUpdate,
				TScheduleRepeat.hasTeam, TScheduleRepeat.hasUser);
	}

	private static final String[] RULE_FIELDS = { "repeat_start_day", "day_interval",
			"repeat_start_week", "week_interval", "weekday", "repeat_start_year",
			"repeat_start_month", "month_interval", "year_interval", "month", "week", "day" };

	/**
	 * The flag for getUID(flag): the repeat's shape, its rule fields that are set, as
	 * "name=value;" pairs in a fixed order. A daily, a weekly, a monthly and a yearly repeat of one
	 * schedule give different flags.
	 */
	public static String getUIDFlag(Map<String, String> repeat) {
		StringBuilder flag = new StringBuilder();
		if (repeat != null) {
			for (String field : RULE_FIELDS) {
				String value = repeat.get(field);
				if (!TextUtils.isEmpty(value)) {
					flag.append(field).append('=').append(value).append(';');
				}
			}
		}
		return flag.toString();
	}
}
