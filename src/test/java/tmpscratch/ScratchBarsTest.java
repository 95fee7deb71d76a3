package tmpscratch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.Access;

import java.util.*;
import java.util.concurrent.Executor;

import net.renretix.fdtodolist.task.*;
import net.renretix.fdtodolist.task.data.*;
import net.renretix.fdtodolist.task.propertywidget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.zaltedor.ggg.R;

@RunWith(RobolectricTestRunner.class)
public class ScratchBarsTest {
	@Before
	public void setUp() {
		new GroupDB(RuntimeEnvironment.getApplication());
		DUserInfo.getInstance().set(DUserInfo.ID, "7");
		ShadowPausedAsyncTask.overrideExecutor(new Executor() { public void execute(Runnable r) { r.run(); } });
		ContentValues cv = new ContentValues();
		cv.put("id", "5"); cv.put("name", "团队"); cv.put("type", "11");
		GroupDB.getInstance().getRawDb().insert("team", null, cv);
		cv = new ContentValues();
		cv.put("id", "4"); cv.put("name", "私人"); cv.put("type", "1");
		GroupDB.getInstance().getRawDb().insert("team", null, cv);
		for (String t : new String[]{"4","5"}) { cv = new ContentValues(); cv.put("uid","m"+t); cv.put("team_id", t); cv.put("user_id","7"); cv.put("role","7680"); GroupDB.getInstance().getRawDb().insert("team_user_map", null, cv);}
	}

	static Map<String,String> m(String... kv){Map<String,String> r=new HashMap<String,String>();for(int i=0;i<kv.length;i+=2)r.put(kv[i],kv[i+1]);return r;}

	@Test
	public void allBarsInit() {
		for (TkEmOpenMode mode : TkEmOpenMode.values()) for (int st : new int[]{1, 11}) for (int role : new int[]{Access.ROLE_BASE_ADMIN, Access.ROLE_BASE_MEMBER}) {
			TaskData d = new TaskData(mode, role, st, m("uid","t1","team_id","5","user_id","7","name","x","rank","2","weight","15","project_id","","position_id","","member_id",""), m("uid","s1","start_at","1900000000","end_at","1900003600","is_all_day","0","is_repeat","0"), null, m("status","0"));
			Activity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			CWTaskBaseBar[] bars = { new CWTaskStatusBar(a), new CWTaskActionBar(a), new CWTaskExtraBar(a), new CWTaskRankBar(a), new CWTaskTimeBar(a), new CWTaskAlertBar(a), new CWTaskProjectBar(a), new CWTaskMemberBar(a), new CWTaskWeightBar(a), new CWTaskTagBar(a), new CWTaskPositionBar(a), new CWTaskRemarkBar(a), new CWTaskReviewBar(a), new CWTaskSubtaskBar(a), new CWTaskCommentsBar(a) };
			for (CWTaskBaseBar b : bars) {
				try {
					a.setContentView(b);
					b.init(d);
					b.setOnItemClick(new View.OnClickListener(){public void onClick(View v){}});
					ShadowLooper.idleMainLooper();
					b.refresh(d);
					ShadowLooper.idleMainLooper();
				} catch (Throwable e) {
					System.out.println("BAR FAIL " + b.getClass().getSimpleName() + " mode=" + mode + " st=" + st + " role=" + role + ": " + e);
					e.printStackTrace(System.out);
				}
			}
		}
	}

	@Test
	public void spaceSetAndSpeech() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FgDialogSpaceSet.newInstance("5").show(a.getSupportFragmentManager(), "");
		ShadowLooper.idleMainLooper();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
		ListView lv = (ListView) f.getView().findViewById(R.id.list);
		System.out.println("SPACES " + lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowLooper.idleMainLooper();

		FgDialogSpeech.newInstance(true).show(a.getSupportFragmentManager(), "");
		ShadowLooper.idleMainLooper();
		SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("明天下午3点半开会。")));
		Shadows.shadowOf(r).triggerOnResults(b);
		ShadowLooper.idleMainLooper();
		System.out.println("SPEECH dismissed " + (a.getSupportFragmentManager().findFragmentByTag("") == null));
	}

	@Test
	public void speechParse() throws Exception {
		java.lang.reflect.Method m = FgDialogSpeech.class.getDeclaredMethod("buildResult", String.class, boolean.class, long.class);
		m.setAccessible(true);
		Calendar c = Calendar.getInstance(); c.clear(); c.set(2031, 2, 10, 10, 0);
		for (String s : new String[]{"明天下午3点半开会。", "周五交报告", "下周三上午十点开会", "晚上8:30跑步", "5月20日买礼物", "买牛奶", "三点", "今晚十一点 看球"}) {
			Map<String,Object> r = (Map<String,Object>) m.invoke(null, s, true, c.getTimeInMillis());
			Object st = r.get("starttime");
			System.out.println("PARSE " + s + " -> " + r.get("rc") + " [" + r.get("title") + "] " + (st == null ? "" : new java.util.Date((Long) st)));
		}
	}
}
