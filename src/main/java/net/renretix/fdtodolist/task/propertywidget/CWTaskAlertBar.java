/*
 * Shows a schedule's alert setting as one tappable bar and keeps it in step with the alert table
 * and the alarms. The bar caches one alert row as a map. updateContent fills the map from the
 * database, or for a New task uses it as is, and showContent turns its alert_time in seconds into
 * a label. setAlertTime changes the cache; in View mode it also rewrites the rows and alarms at
 * once. In other modes save must be called later to store the cached value. ConsistencyCheck runs
 * before each render and may reset the time through setAlertTime.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MScheduleAlert;
import cn.fenvefen.xsqlite.util.Access;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;
import net.renretix.fdtodolist.util.AlertHelper;

public class CWTaskAlertBar extends CWTaskBaseBar {

	/**
	 * Cached alert row as column name to text value, or null when no alert is set; filled by the
	 * database lookup or setAlertTime and read by showContent, save, getAlertTime and updateAlarm.
	 */
	private Map<String, String> alert = null;
	/**
	 * Starts true and turns false on the first setAlertTime call, including one made by
	 * ConsistencyCheck while rendering.
	 */
	private boolean isFirstSet = true;

	public CWTaskAlertBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskAlertBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskAlertBar(Context context) {
		super(context);
	}

	@Override
	public void init(TaskData data) {
		// The base init stores data and paddings first; updateDisplay must come after the
		// inflation because updateContent looks up the content view the layout adds.
		super.init(data);
		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_icontextbar, this);
		((ImageView) findViewById(R.id.icon))
				.setImageResource(R.drawable.icon_renwu_alert);
		setBackgroundResource(R.drawable.sel_bg_taskproperbar);

		updateDisplay();
	}

	@Override
	public void refresh(TaskData data) {
		// Clearing the cache before the base refresh, which re-runs init and so updateContent,
		// forces a fresh database lookup instead of showing the old alert.
		alert = null;
		super.refresh(data);
	}

	@Override
	public void updateStatus() {
		// Only admin and participant roles get an enabled bar with the larger vertical padding;
		// every other role gets a disabled bar with the smaller padding.
		if ((data.getBaseRole() == Access.ROLE_BASE_ADMIN)
				|| (data.getBaseRole() == Access.ROLE_BASE_PARTICIPANT)) {
			setEnabled(true);
			setPadding(0, paddingBig, 0, paddingBig);
		} else {
			setEnabled(false);
			setPadding(0, paddingSmall, 0, paddingSmall);
		}
	}

	@Override
	public void updateContent() {
		if (alert == null) {
			// A task opened as New has no stored alert row yet, so the locally cached value is
			// shown directly.
			if (data.getOpenMode() == TkEmOpenMode.New) {
				showContent();
			} else {
				// Other modes look the alert up for this schedule and the current user;
				// receFindResult caches the map, which may be null, and then renders.
				MScheduleAlert mScheduleAlert = new MScheduleAlert(
						data.getSpaceId()) {
					@Override
					public void receFindResult(Map<String, String> rsMap,
							int searchID) {
						super.receFindResult(rsMap, searchID);
						CWTaskAlertBar.this.alert = rsMap;
						CWTaskAlertBar.this.showContent();
					}
				};
				mScheduleAlert.findAlertWithRowId(
						data.getScheduleAttrAsStr("uid"),
						DUserInfo.getInstance().getUserIdAsStr(), true);
			}
		} else {
			showContent();
		}
	}

	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		setTag(TkEmProperty.AlertBar);
		setOnClickListener(listener);
	}

	public void showContent() {
		TextView tvContent = (TextView) findViewById(R.id.content);

		// Runs before rendering so a mismatched time is already reset to 0 when the label below is
		// chosen.
		ConsistencyCheck();

		if (alert == null) { // 未设置提醒
			// With no alert, the empty hint shows only in space type 1 when the user is the owner;
			// otherwise the bar is hidden.
			if (data.getSpaceType() == 1
					&& data.isOwener()) {
				tvContent.setText("");
				tvContent.setHint(R.string.label_alert_no);
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
			}
		} else {
			// A missing or non-numeric alert_time parses as 0.
			long alertTime = 0;
			try {
				alertTime = Long.parseLong(alert
						.get("alert_time"));
			} catch (Exception e) {
			}
			int isAllDay = data.getScheduleAttrAsInt("is_all_day");
			String alertTip = null;

			// Checks run in order: 0 means on time for a non-all-day schedule and the day itself
			// for an all-day one; 300 to 3600 map to minute labels, one to three days to day
			// labels; above three days, for example 345600, the value is formatted as an absolute
			// date from seconds times 1000.
			if ((alertTime == 0) && (isAllDay == 0)) {
				alertTip = getContext().getString(R.string.label_alert_ontime);
			} else if (alertTime == 300) {
				alertTip = getContext().getString(
						R.string.label_alert_5min_pre);
			} else if (alertTime == 600) {
				alertTip = getContext().getString(
						R.string.label_alert_10min_pre);
			} else if (alertTime == 900) {
				alertTip = getContext().getString(
						R.string.label_alert_15min_pre);
			} else if (alertTime == 1800) {
				alertTip = getContext().getString(
						R.string.label_alert_30min_pre);
			} else if (alertTime == 3600) {
				alertTip = getContext().getString(
						R.string.label_alert_60min_pre);
			} else if ((alertTime == 0) && (isAllDay == 1)) {
				alertTip = getContext().getString(
						R.string.label_alert_9_theday);
			} else if (alertTime == 24 * 3600) {
				alertTip = getContext().getString(
						R.string.label_alert_9_1daypre);
			} else if (alertTime == 2 * 24 * 3600) {
				alertTip = getContext().getString(
						R.string.label_alert_9_2daypre);
			} else if (alertTime == 3 * 24 * 3600) {
				alertTip = getContext().getString(
						R.string.label_alert_9_3daypre);
			} else if (alertTime > 3 * 24 * 3600) {
				alertTip = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
						.getDefault()).format(1000 * alertTime);
			}

			// A value matching no case, such as 120, or 0 with is_all_day outside 0 and 1, leaves
			// alertTip null and falls to the hint-or-hide choice.
			if (alertTip != null) {
				setVisibility(VISIBLE);
				tvContent.setText(alertTip);
			} else {
				if (data.getSpaceType() == 1
						&& data.getOpenMode() == TkEmOpenMode.New) {
					setVisibility(VISIBLE);
					tvContent.setText("");
					tvContent.setHint(R.string.label_alert_no);
				} else {
					setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * -1 means cancel. In View mode each change goes straight to the database and alarms; in other
	 * modes only the cached map changes until save.
	 */
	public void setAlertTime(long alertTimeInSec) {
		isFirstSet = false;

		if (data.getOpenMode() == TkEmOpenMode.View) { // 如果是日程详情页
			// parseLong throws unless the space id is numeric text.
			MScheduleAlert mScheduleAlert = new MScheduleAlert(Long
					.parseLong(data.getSpaceId()));
			mScheduleAlert.setSync(true);
			// Matches every alert row of this schedule for the current user; delete below uses it.
			Condition c = new Condition();
			c.rawAdd("schedule_id",
					data.getScheduleAttrAsStr("uid")).rawAdd("user_id",
					DUserInfo.getInstance().getUserIdAsStr());

			if (alert == null) { // 原先没有设置过提醒
				// Starting from no alert, -1 does nothing; any other value inserts a new row,
				// caches its uid and rowid, and schedules the alarm.
				if (alertTimeInSec != -1) { // 设定提醒
					alert = new HashMap<String, String>();
					alert.put("alert_time", "" + alertTimeInSec);

					mScheduleAlert
							.setData("alert_time", alertTimeInSec)
							.setData("schedule_id",
									data.getScheduleAttrAsStr("uid"))
							.setData("task_id",
									data.getTaskAttrAsStr("uid"))
							.setData("user_id",
									DUserInfo.getInstance().getUserIdAsStr())
							.setData("team_id", data.getSpaceId());

					String uid = mScheduleAlert.getUID();
					long rowId = mScheduleAlert.setData("uid", uid)
							.add();
					alert.put("uid", uid);
					alert.put("rowid", "" + rowId);

					AlertHelper.checkAndSetAlarm(getContext(), data
							.getSchedule(), data.getRepeat(), alert);
				}
			} else { // 原先设置过提醒
				// If parsing fails the value stays 0, so an unreadable stored time is compared as
				// 0.
				long oldAlert = 0;
				try {
					oldAlert = Long.parseLong(alert
							.get("alert_time"));
				} catch (Exception e) {
				}
				// An unchanged time does nothing; a changed one cancels the alarms of every
				// matching row, deletes those rows, then inserts a fresh row unless the new value
				// is -1.
				if (alertTimeInSec != oldAlert) {
					// 从本地数据库中，遍历之前设定的所有提醒，并取消之
					Cursor corDelAlert = null;
					GroupDB xdb = GroupDB.getInstance();
					try {
						corDelAlert = xdb
								.rawQuery(
										"select rowid,* from schedule_alert where schedule_id=? and user_id=?",
										new String[] {
												data.getScheduleAttrAsStr("uid"),
												DUserInfo.getInstance().getUserIdAsStr() });
						if (corDelAlert.moveToFirst()) {
							for (int i = 0; i < corDelAlert.getCount(); i++) {
								corDelAlert.moveToPosition(i);
								long rowId = corDelAlert.getLong(corDelAlert.getColumnIndex("rowid"));
								// The rowid, cast to int, and the row's uid together identify each
								// alarm to cancel.
								AlertHelper
										.cancelAlarm(
												getContext(),
												(int) rowId,
												corDelAlert
														.getString(corDelAlert
																.getColumnIndex("uid")));
							}
						}
					} finally {
						// The cursor is closed even if the query or a cancel throws.
						if (corDelAlert != null) {
							corDelAlert.close();
						}
					}

					mScheduleAlert.delete(c);

					if (alertTimeInSec != -1) { // 设定提醒
						alert = new HashMap<String, String>();
						alert.put("alert_time", ""
								+ alertTimeInSec);

						mScheduleAlert
								.setData("alert_time",
										alertTimeInSec)
								.setData(
										"schedule_id",
										data
												.getScheduleAttrAsStr("uid"))
								.setData("task_id",
										data.getTaskAttrAsStr("uid"))
								.setData(
										"user_id",
										DUserInfo.getInstance()
												.getUserIdAsStr()).setData(
										"team_id",
										data.getSpaceId());

						String uid = mScheduleAlert.getUID();
						long rowId = mScheduleAlert.setData("uid",
								uid).add();
						alert.put("uid", uid);
						alert.put("rowid", "" + rowId);

						AlertHelper.checkAndSetAlarm(getContext(), data
								.getSchedule(), data.getRepeat(), alert);
					} else { // 取消提醒
						alert = null;
					}
				}
			}
		} else { // 只设置本地变量
			if (alertTimeInSec != -1) { // 设定提醒
				// An existing map is kept so its other cached keys survive; only alert_time is
				// replaced.
				if (alert == null) {
					alert = new HashMap<String, String>();
				}
				alert.put("alert_time", "" + alertTimeInSec);
			} else { // 取消提醒
				alert = null;
			}
		}
	}

	public void save() {
		// Inserts a new row from the cached alert without deleting any first; a time that fails to
		// parse is saved as 0, and -1 or below saves nothing.
		if (alert != null) {
			long alertTime = 0;
			try {
				alertTime = Long.parseLong(alert
						.get("alert_time"));
			} catch (Exception e) {
			}
			if (alertTime > -1) { // 若设定提醒
				MScheduleAlert mScheduleAlert = new MScheduleAlert(data
						.getSpaceId());
				mScheduleAlert.setSync(true);
				
				mScheduleAlert.setData("alert_time", alertTime)
				.setData("schedule_id",
						data.getScheduleAttrAsStr("uid"))
				.setData("task_id",
						data.getTaskAttrAsStr("uid"))
				.setData("user_id",
						DUserInfo.getInstance()
								.getUserIdAsStr()).setData(
						"team_id",
						data.getSpaceId());
				
				String alertId = mScheduleAlert.getUID();
				long rowId = mScheduleAlert.setData("uid", alertId)
						.add();
				// The new rowid and uid go into the cache so later alarm calls, including
				// updateAlarm, refer to this row.
				alert.put("rowid", ""+rowId);
				alert.put("uid", alertId);
				
				AlertHelper.checkAndSetAlarm(getContext(), data.getSchedule(), data.getRepeat(), alert);
			}
		}
	}

	public long getAlertTime() {
		// Returns -1 when no alert is cached or its time cannot be parsed.
		long alertTime = -1;

		if (alert != null) {
			try {
				alertTime = Long.parseLong(alert
						.get("alert_time"));
			} catch (Exception e) {
			}
		}
		return alertTime;
	}

	public boolean isFirstSet() {
		return isFirstSet;
	}

	private void ConsistencyCheck() {
		// 全日程的小时级提醒、非全日程的天级提醒，均重置为0
		if (alert != null) {
			long alertTime = 0;
			try {
				alertTime = Long.parseLong(alert
						.get("alert_time"));
			} catch (Exception e) {
			}
			// Example: an all-day schedule with 1800 is reset to 0; a non-all-day one with 86400
			// is reset to 0; values of 864000 or more are kept. In View mode the reset is written
			// to the database through setAlertTime.
			if (alertTime != 0 && alertTime != -1) {
				if (data.getScheduleAttrAsInt("is_all_day") == 1) {
					if (alertTime <= 3600) {
						setAlertTime(0);
					}
				} else {
					if (alertTime > 3600 && alertTime < 3600 * 24 * 10) {
						setAlertTime(0);
					}
				}
			}
		}
	}
	
	/**
	 * 按当前的提醒数据重新设置闹钟
	 * PS: 该方法只适用于View模式
	 */
	public void updateAlarm() {
		// Outside View mode nothing happens; with no cached alert no alarm is set.
		if (data.getOpenMode() == TkEmOpenMode.View) {
			if (alert != null) {
				AlertHelper.checkAndSetAlarm(getContext(), data.getSchedule(), data.getRepeat(), alert);
			}
		}
	}

}
