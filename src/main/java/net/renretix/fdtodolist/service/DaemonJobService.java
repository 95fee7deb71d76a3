package net.renretix.fdtodolist.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * The periodic job (every 12 hours) that CoreService schedules once a user is logged in: each run
 * starts CoreService again, so the core keeps running when the system has stopped it.
 */
public class DaemonJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		try {
			startService(new Intent(this, CoreService.class));
		} catch (Exception e) {
			Log.e("ICY", "DaemonJobService start CoreService error:" + e.toString());
		}
		// Nothing left running: the job is done when this returns.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
