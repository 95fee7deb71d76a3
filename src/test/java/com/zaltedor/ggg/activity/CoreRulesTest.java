/*
 * Tests app-wide behaviour under Robolectric through the MainHost rule, with an account signed in
 * before every test. It covers text shared from other apps, refusing an untitled task, system
 * broadcasts starting CoreService, the periodic job that starts it again, and the settings test
 * screen. Screens are driven by clicking view ids and following the activities each click starts.
 * Results are read back from the local database, toasts and Robolectric's records of started
 * services and activities.
 */
package com.zaltedor.ggg.activity;

import static com.zaltedor.ggg.activity.MainHost.click;
import static com.zaltedor.ggg.activity.MainHost.content;
import static com.zaltedor.ggg.activity.MainHost.follow;
import static com.zaltedor.ggg.activity.MainHost.parceled;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static com.zaltedor.ggg.activity.TaskJobsTest.loaded;
import static com.zaltedor.ggg.activity.MainHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.io.File;
import java.util.List;

import net.renretix.fdtodolist.account.AcLogAndReg;
import net.renretix.fdtodolist.activity.AcNoteEdit;
import net.renretix.fdtodolist.activity.TestAc;
import net.renretix.fdtodolist.activity.TestShowCrash;
import net.renretix.fdtodolist.crash.LogToFile;
import net.renretix.fdtodolist.navglobal.AcSettings;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.service.DaemonJobService;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.widget.BackupV5;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on that come in with the core: shared text, titles, the core's upkeep, the test screens. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Rule
	public final MainHost host = new MainHost();

	@Before
	public void setUp() throws Exception {
		host.signedIn("li@example.com");
	}

	@Test
	public void sharedTextBecomesANewTaskOrANote() throws Exception {
		host.startMain();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "买电影票\n");
		// Both the task editor and the note editor must be offered for plain shared text. The
		// joined class names serve as the failure message.
		List<ResolveInfo> targets = host.app.getPackageManager().queryIntentActivities(send, 0);
		String names = "";
		for (ResolveInfo r : targets) {
			names += r.activityInfo.name + " ";
		}
		assertTrue(names, names.contains(EzAcTask.class.getName()) && names.contains(AcNoteEdit.class.getName()));

		EzAcTask task = loaded(Robolectric.buildActivity(EzAcTask.class, parceled(
				new Intent(send).setClass(host.app, EzAcTask.class))).setup().get());
		// The shared text's trailing newline is not part of the title.
		assertEquals("买电影票", ((TextView) task.findViewById(R.id.ez_cw_tasktitle_et)).getText().toString());
		click(task.getWindow().getDecorView(), R.id.ok);
		// The task is saved in the background, so the test polls the task table for the title.
		waitUntil("the task", () -> query("select uid from task where name=?", "买电影票") != null);

		AcNoteEdit note = Robolectric.buildActivity(AcNoteEdit.class, parceled(
				new Intent(send).setClass(host.app, AcNoteEdit.class))).setup().get();
		click(note.getWindow().getDecorView(), R.id.bt_positive);
		assertEquals("买电影票", query("select name from note"));
	}

	@Test
	public void aTaskWithoutTitleIsRefused() throws Exception {
		Main main = host.startMain();
		click(content(main).getView(), R.id.add);
		EzAcTask task = loaded(follow(main, EzAcTask.class));
		click(task.getWindow().getDecorView(), R.id.ok);
		// With no title, the editor shows the empty-title toast and stays open.
		assertEquals(host.app.getString(R.string.tip_task_title_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(!task.isFinishing());
	}

	@Test
	public void theSystemsBroadcastsReachTheCoreThroughCoreReceiver() throws Exception {
		String[] actions = { Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE",
				Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_USER_PRESENT };
		for (String action : actions) {
			host.app.sendBroadcast(new Intent(action));
			// The broadcast is delivered on the main looper. Each pass then takes one started
			// service from Robolectric's record, so every action must start CoreService carrying
			// that same action.
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(host.app).getNextStartedService();
			assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
			assertEquals(action, started.getAction());
		}
	}

	@Test
	public void theCoreOfASignedInUserKeepsItselfUpThroughTheDaemonJob() throws Exception {
		host.startMain();
		JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo job = jobs.getPendingJob(1);
		assertEquals(DaemonJobService.class.getName(), job.getService().getClassName());
		// The job with id 1 repeats every 43200000 ms, which is twelve hours.
		assertEquals(43200000L, job.getIntervalMillis());

		// Clearing the record drops the services started while Main came up, so the next service
		// must come from running the job.
		shadowOf(host.app).clearStartedServices();
		Robolectric.buildService(DaemonJobService.class).create().get().onStartJob(null);
		assertEquals(CoreService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theTestScreenCopiesTheDatabaseShowsTheLogAndOpensTheLoginAndAShare() throws Exception {
		Main main = host.startMain();
		MainHost.bar(main, R.id.nav_bt_setting);
		AcSettings settings = follow(main, AcSettings.class);
		click(settings.getWindow().getDecorView(), R.id.fg_setting_test);
		TestAc test = follow(settings, TestAc.class);

		click(test.getWindow().getDecorView(), R.id.bt_copy_db);
		File copy = new File(new File(host.app.getExternalFilesDir(null), BackupV5.Backup_Dir), "xsqlite_group.db");
		// The copy in the backup folder under external files must match the live database file's
		// length in bytes.
		assertEquals(host.app.getDatabasePath("xsqlite_group.db").length(), copy.length());

		// A line written to the log file must show on the crash screen.
		LogToFile.addLog("第一步");
		click(test.getWindow().getDecorView(), R.id.bt_show_crash);
		TestShowCrash crash = follow(test, TestShowCrash.class);
		assertTrue(((TextView) crash.findViewById(R.id.tv_crash)).getText().toString().contains("第一步"));

		click(test.getWindow().getDecorView(), R.id.bt_login);
		// The login button must start AcLogAndReg, and share must start a chooser that wraps an
		// ACTION_SEND intent.
		follow(test, AcLogAndReg.class);
		click(test.getWindow().getDecorView(), R.id.bt_share);
		Intent share = shadowOf(test).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
