/*
 * Uploads pending change records from an older local database to a sync server, then tells a
 * transfer endpoint the move is done, deletes the old database and broadcasts completion. A run
 * starts in onStart and goes through syncPrepare, which checks login, network and token, counts
 * pending records in the background and calls the prepare API. Depending on the prepare reply, the
 * run either uploads batches through syncUp or goes straight to oldDataSyncFinished. After each
 * acknowledged batch, the matching records are deleted and syncUp runs again, until none are left.
 * The fields curProcess, syncTag and transType carry state between these async callbacks, and
 * every failure ends in broadCastErrorAndFinish, which sends an error code and stops the service.
 */
package net.renretix.olddatatrans;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.olddatatrans.dbold.AsyncDbReader;
import net.renretix.olddatatrans.dbold.DAffair;
import net.renretix.olddatatrans.dbold.DLabel;
import net.renretix.olddatatrans.dbold.DMedia;
import net.renretix.olddatatrans.dbold.DPosition;
import net.renretix.olddatatrans.dbold.DProject;
import net.renretix.olddatatrans.dbold.DRLabelAffair;
import net.renretix.olddatatrans.dbold.DSchedule;
import net.renretix.olddatatrans.dbold.DUser;
import net.renretix.olddatatrans.dbold.EzDbAdapter;
import net.renretix.olddatatrans.dbold.MetaComm;
import net.renretix.olddatatrans.dbold.SiDSetting;
import net.renretix.olddatatrans.dbold.SiDUser;
import net.renretix.olddatatrans.dbold.TLabel;
import net.renretix.olddatatrans.dbold.TMedia;
import net.renretix.olddatatrans.dbold.TModify;
import net.renretix.olddatatrans.dbold.TPosition;
import net.renretix.olddatatrans.dbold.TProject;
import net.renretix.olddatatrans.dbold.TRLabelAffair;
import net.renretix.olddatatrans.dbold.TUser;
import net.renretix.olddatatrans.dbold.TableAffair;
import net.renretix.olddatatrans.dbold.TableLabel;
import net.renretix.olddatatrans.dbold.TableMedia;
import net.renretix.olddatatrans.dbold.TableModify;
import net.renretix.olddatatrans.dbold.TablePosition;
import net.renretix.olddatatrans.dbold.TableProject;
import net.renretix.olddatatrans.dbold.TableRLabelAffair;
import net.renretix.olddatatrans.dbold.TableSchedule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs only as a started service; all progress and errors are reported through local broadcasts
 * rather than a binder.
 */
public class ServiceSync_oldData extends Service {
	/**
	 * Sent with no extras once the upload phase is over, whether it ended with no data or with the
	 * last batch accepted.
	 */
	public final static String Action_BroadCast_SyncFinished = "com.qiancaishu.inten.action.olddata_finish_sync";
	/**
	 * Carries one of the Value_SyncErrorCode_* ints (or Value_RequestServerTransError) under
	 * Tag_SyncErrorCode.
	 */
	public final static String Action_BroadCast_SyncError = "com.qiancaishu.inten.action.olddata_sync_error";
	public final static String Tag_SyncErrorCode = "errorcode";
	/**
	 * Carries the current Value_Process_* step under the "syncstep" extra.
	 */
	public final static String Action_BroadCast_SyncRunning = "com.qiancaishu.inten.action.olddata_sync_Running";
	
	//进度相关值
	public final static int Value_Process_Init = 0;//无活动
	/**
	 * curProcess holds one of these; onStart only begins a run while it is Value_Process_Init, and
	 * getTokenSucess uses it to decide where to resume after a login.
	 */
	public final static int Value_Process_Prepare = 1;//进度-准备上传
	public final static int Value_Process_Up = 2;//进度-上传中
	/**
	 * Reset to Value_Process_Init by both terminal paths, broadCastErrorAndFinish and
	 * oldDataTransFinished, so a later start can run again.
	 */
	private int curProcess = Value_Process_Init;
	
	//错误码值
	public final static int Value_SyncErrorCode_NoNet = 0;
	/**
	 * Error codes are delivered as the int extra of Action_BroadCast_SyncError, not as exceptions.
	 */
	public final static int Value_SyncErrorCode_NoAuthority = 1;
	public final static int Value_SyncErrorCode_SyncPrepare = 2;
	public final static int Value_SyncErrorCode_UpSync = 3;
	public final static int Value_SyncErrorCode_DownSync = 4;
	public final static int Value_SyncErrorCode_AccountError = 5;
	public final static int Value_SyncErrorCode_NotLog = 6;
	public final static int Value_RequestServerTransError = 7;
	
	
	/**
	 * Sent only after the transfer endpoint answers with success; it follows deleting the old
	 * database and clearing the v5 data flag.
	 */
	public static final String Action_BroadCast_OldDataTransFinished  = "com.qiancaishu.inten.action.olddata_TransFinished";
	
	private final static String TAG = "ICY";
	/**
	 * Caps the items in one upsync request; the remaining records go out in later rounds, because
	 * each acknowledged round calls syncUp again.
	 */
	private final static int Value_Max_UpSyncDataSize = 200;//每次同步数据的最大数量
	
	private Context context;
	
	/**
	 * Tag returned by the prepare API and sent back unchanged with every upsync request of the
	 * same run.
	 */
	private String syncTag = "";
	/**
	 * Last sync_require value from the prepare reply; 1 and 3 lead to uploading, while 0 and 2
	 * skip straight to the transfer step.
	 */
	private int syncRequire = 0;
	private LocalBroadcastManager mLocalBroadcastManager;
	//登录api
	private String LoginUrl = "https://www.oldsync.example/api/v5/user/login";
	//登录api end
	
	//syncPrepare
	private String syncPrepareUrl = "https://www.oldsync.example/api/v5/sync/preparesync";
	//syncPrepare end
	
	//syncUp
	private String syncUpUrl = "https://www.oldsync.example/api/v5/sync/upsync";
	//syncUp end
	
	private String transType = "n";
	
	/**
	 * Returning null makes binding impossible; callers must use startService.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service itself is the context used for database, user and broadcast helpers
		// throughout.
		this.context = this;
		this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.context);
		Log.d(TAG, "ServiceSync-- onCreate");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "ServiceSync-- onDestroy");
	}
	
	/**
	 * Reads the optional "type" extra into transType, keeping "n" when it is absent; a null intent
	 * or bundle throws inside the try and is ignored. A new run starts only if no run is in
	 * progress, so repeated starts during a sync do nothing.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Log.d(TAG,"ServiceSync-- onStart");
		try {
			Bundle b = intent.getExtras();
			if (b.containsKey("type")) {
				transType = b.getString("type");
			}
		} catch (Exception e) {}
		//sync
		if(this.curProcess <= Value_Process_Init)
			syncPrepare();
		//sync end
	}
	
	private void syncPrepare()
	{
		// SiDSetting is initialised here because later steps read the device id from it.
		DUser du = SiDUser.getInstance().getDefaultUser(this.context);
		SiDSetting.getInstance().init(this.context);
		// A web id of "-1" on the default user is treated as not logged in.
		if(du.getValueStr(TUser.Tag_WebId).equals("-1"))
			this.broadCastErrorAndFinish(ServiceSync_oldData.Value_SyncErrorCode_NotLog);
		else if(!HttpHelper.isNetworkConnected(this.context))
			this.broadCastErrorAndFinish(ServiceSync_oldData.Value_SyncErrorCode_NoNet);
		else
		{
			// Setting the step before any async work marks the run as active, so a second onStart
			// is ignored, and a token refresh triggered now resumes at syncPrepare.
			this.syncProcessStep(Action_BroadCast_SyncRunning, Value_Process_Prepare);
			// With no token, the login request runs first; its success handler calls
			// getTokenSucess, which comes back here with a token set.
			if(SiDUser.getInstance().getToken().equals(""))
			{
				this.updateToken();
			}
			else
			{
				// Counting records runs off the main thread; the count arrives in
				// dbReadGetModifyListSizeListener, which then calls connectSyncPrepareApi.
				DbReaderModifyListSize readerModifyListSize = new DbReaderModifyListSize();
				readerModifyListSize.setDataListener(dbReadGetModifyListSizeListener);
				readerModifyListSize.myExecute("");
			}
		}
	}
	
	/**
	 * Every argument is sent as a string form field; lastEntropy and dataSize are numbers already
	 * turned into strings by the caller.
	 */
	private void connectSyncPrepareApi(String uid, String devId, String token, String lastEntropy, String dataSize)
	{
		DataProvider dp = new DataProvider();
		dp.setBeginLoadListener(syncPrepareBeginListener);
		dp.setLoadErrorListener(syncPrepareErrorListener);
		dp.setParseErrorListener(syncPrepareParseErrorListener);
		dp.setParseSuccessListener(syncPrepareParseSucessListener);
		dp.setParseMethod(syncPrepareParseMethord);
		
		HttpData hd = new HttpData();
		hd.ConnectType = HttpData.Key_ConnectType_Post;
		hd.addParams("user_id", uid);
		hd.addParams("dev_id", devId);
		hd.addParams("token", token);
		hd.addParams("last_entropy", lastEntropy);
		hd.addParams("upsync_data_size", dataSize);
		
		hd.Url = this.syncPrepareUrl;
		dp.setHttpData(hd);
		dp.getDataFromNet();
	}
	
	/**
	 * One upload round: marks the Up step, then reads all pending records in the background and
	 * hands the cursor to dbReaderModifyListDataListener.
	 */
	private void syncUp()
	{
		this.syncProcessStep(Action_BroadCast_SyncRunning, Value_Process_Up);
		
		DbReaderModifyListData readerModifyListData = new DbReaderModifyListData();
		readerModifyListData.setDataListener(dbReaderModifyListDataListener);
		readerModifyListData.myExecute("");
	}
	
	/**
	 * editType is a change record's target type and uid its target id; the record is loaded from
	 * the matching table and its local id key is removed so only content is sent. Types 1, 2, 5
	 * and 7 also drop the local user id, and type 7 additionally drops the row id tag and
	 * "schedule_id". Any type outside 1 to 7 yields an empty JSON object.
	 */
	private JSONObject getContentDataInJson(int editType,String uid,SQLiteDatabase db)
	{
		JSONObject contentData;
		switch(editType)
		{
		case 1:
		{
			DAffair de = TableAffair.getAffairById(uid, db);
			if(de != null){
				de.removeLocalUserId();
				HashMap<String, String> data = de.getData();
				data.remove("affair_id");
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		case 2:
		{
			DLabel de = TableLabel.getLabelById(uid, db);
			if(de != null){
				de.removeLocalUserId();
				HashMap<String, String> data = de.getData();
				data.remove(TLabel.Tag_Id);
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		// Media, position (4) and label-affair link (6) records keep their local user id; only the
		// id key is removed.
		case 3:
		{
			DMedia de = TableMedia.getMediaById(uid, db);
			if(de != null){
				HashMap<String, String> data = de.getData();
				data.remove(TMedia.Tag_Id);
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		case 4:
		{
			DPosition de = TablePosition.getPositionById(uid, db);
			if(de != null){
				HashMap<String, String> data = de.getData();
				data.remove(TPosition.Tag_Id);
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		case 5:
		{
			DProject de = TableProject.getProjectById(uid, db);
			if(de != null){
				de.removeLocalUserId();
				HashMap<String, String> data = de.getData();
				data.remove(TProject.Tag_Id);
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		case 6:
		{
			DRLabelAffair de = TableRLabelAffair.getRLabelAffairById(uid, db);
			if(de != null){
				HashMap<String, String> data = de.getData();
				data.remove(TRLabelAffair.Tag_Id);
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		case 7:
		{
			DSchedule de = TableSchedule.getScheduleById(uid, db);
			if(de != null){
				de.removeLocalUserId();
				de.removeRowIdTag();
				HashMap<String, String> data = de.getData();
				data.remove("schedule_id");
				de.setData(data);
			}
			contentData = MetaComm.getJsonData(de);
		}
		break;
		// An unknown target type still produces an item, with empty content_data.
		default:
		{
			contentData = new JSONObject();
		}
		break;
		}
		return contentData;
	}
	
	/**
	 * The batch is sent as one string field holding the serialized JSON array.
	 */
	private void connectSycnUpApi(String uid,String devId,String token,String syncTag, JSONArray upSyncData)
	{
		DataProvider dp = new DataProvider();
		dp.setBeginLoadListener(syncUpBeginListener);
		dp.setLoadErrorListener(syncUpErrorListener);
		dp.setParseErrorListener(syncUpParseErrorListener);
		dp.setParseSuccessListener(syncUpParseSucessListener);
		dp.setParseMethod(syncUpParseMethord);
		
		HttpData hd = new HttpData();
		hd.ConnectType = HttpData.Key_ConnectType_Post;
		hd.addParams("user_id", uid);
		hd.addParams("dev_id", devId);
		hd.addParams("token", token);
		hd.addParams("sync_tag", syncTag);
		hd.addParams("upsync_data", upSyncData.toString());
		
		hd.Url = this.syncUpUrl;
		dp.setHttpData(hd);
		dp.getDataFromNet();
	}
	
	/**
	 * Hands the raw upsync_results string to a background task; its boolean outcome arrives in
	 * processUpSyncResultListener.
	 */
	private void processUpSyncResult(String itemResults)
	{
		DbProcessUpSyncResult dbProcessUpSyncResult = new DbProcessUpSyncResult();
		dbProcessUpSyncResult.setDataListener(processUpSyncResultListener);
		dbProcessUpSyncResult.myExecute(itemResults);
	}
	
	/**
	 * Broadcasts the step first and then records it in curProcess, which getTokenSucess and
	 * onStart read.
	 */
	private void syncProcessStep(String broadCastActon,int stepValue)
	{
		Intent intent = new Intent();
		intent.setAction(broadCastActon);
		Bundle b = new Bundle();
		b.putInt("syncstep", stepValue);
		intent.putExtras(b);
		this.mLocalBroadcastManager.sendBroadcast(intent);
		this.curProcess = stepValue;
	}
	
	/**
	 * Reached when prepare reports nothing to upload or when no pending records remain; posts the
	 * user's web id and transType to the transfer endpoint, and the reply is handled by
	 * webCommListener.
	 */
	private void oldDataSyncFinished()
	{
		//http request
		Map<String, String> params = new HashMap<String, String>();
		
		DUser du = SiDUser.getInstance().getDefaultUser(this.context);
		String userId = du.getValueStr(TUser.Tag_WebId);
		params.put("user_id", userId);
		params.put("type", transType);
		Log.d("ICYY", "old data trans, the type is:" + transType);
		// A new Volley request queue is created on each call.
		RequestQueue mQueue = Volley.newRequestQueue(this.context);
		new WebUtil(context, mQueue).setMethod(Method.POST)
		.setLoader(null)
		.setUrl("https://www.transfer-host.example/api/v6/open/move")
		.setWebCommListener(webCommListener)
		.setParams(params)
		.startNetComm();
		//http request end
	}
	
	/**
	 * Final step after the transfer endpoint succeeds; each clean-up step has its own try, so a
	 * failure in one does not block the completion broadcast or stopSelf.
	 */
	private void oldDataTransFinished()
	{
		//删除旧数据库
		try
		{
			// Removes the old "ezdo" database file the records were read from.
			this.deleteDatabase("ezdo");
		}
		catch(Exception e) {}
		//删除旧数据库 end
		
		//置为没有v5数据
		try
		{
			DUserInfo.getInstance().set(DUserInfo.IS_HAVE_V5_DATA, 0);;
		}
		catch(Exception e) {}
		//置为没有v5数据 end
		
		//广播传输完成
		Intent intent = new Intent();
		intent.setAction(Action_BroadCast_OldDataTransFinished);
		this.mLocalBroadcastManager.sendBroadcast(intent);
		//广播传输完成 end
		
		this.curProcess = Value_Process_Init;
		// Stops the service only after the completion broadcast has been sent.
		this.stopSelf();
	}

	private void syncNoAuthority()
	{
		 this.broadCastErrorAndFinish(Value_SyncErrorCode_NoAuthority);
	}
	
	/**
	 * Shared failure exit: broadcasts the code, resets curProcess so a later start can run, and
	 * stops the service.
	 */
	private void broadCastErrorAndFinish(int errorCode)
	{
		Intent intent = new Intent();
		intent.setAction(Action_BroadCast_SyncError);
		Bundle b = new Bundle();
		b.putInt(Tag_SyncErrorCode, errorCode);
		intent.putExtras(b);
		this.mLocalBroadcastManager.sendBroadcast(intent);
		this.curProcess = Value_Process_Init;
		this.stopSelf();
	}
	
	/**
	 * Logs in with the email and password stored on the default user to get a fresh token; success
	 * goes to tokenParseSucessListener and any failure ends with AccountError.
	 */
	private void updateToken()
	{
		DataProvider dp = new DataProvider();
		dp.setBeginLoadListener(this.updateTokenBeginListener);
		dp.setLoadErrorListener(this.updateTokenErrorListener);
		dp.setParseErrorListener(this.tokenParseErrorListener);
		dp.setParseSuccessListener(this.tokenParseSucessListener);
		dp.setParseMethod(this.updateTokenParseMethod);
		HttpData hd = new HttpData();
		hd.ConnectType = HttpData.Key_ConnectType_Post;
		DUser du = SiDUser.getInstance().getDefaultUser(context);
		hd.addParams("email", du.getValueStr(TUser.Tag_Email));
		hd.addParams("pw", du.getValueStr(TUser.Tag_Password));
		hd.Url = this.LoginUrl;
		dp.setHttpData(hd);
		dp.getDataFromNet();
	}
	
	/**
	 * Resumes where the token ran out: in the Up step it calls syncUp directly, keeping the
	 * syncTag already held, and every other step reruns syncPrepare from the start.
	 */
	private void getTokenSucess()
	{
		switch(this.curProcess)
		{
		case Value_Process_Init:
			this.syncPrepare();
			break;
		case Value_Process_Prepare:
			this.syncPrepare();
			break;
		case Value_Process_Up:
			this.syncUp();
			break;
		default:
			this.syncPrepare();
			break;
		}
	}
	
	/**
	 * Receives the Integer count from DbReaderModifyListSize and calls the prepare API with the
	 * user's web id, device id, token, last sync entropy as a long string, and that count.
	 */
	private AsyncDbReader.DataListener dbReadGetModifyListSizeListener = new AsyncDbReader.DataListener(){
		@Override
		public void onBeginReading() {}
		@Override
		public void onFinishReading(Object obj) {
			int modifyListSize = (Integer)obj;
			DUser dUser = SiDUser.getInstance().getDefaultUser(context);
			connectSyncPrepareApi(dUser.getValueStr(TUser.Tag_WebId),SiDSetting.getInstance().getDevId(context),SiDUser.getInstance().getToken(),dUser.getValueLong(TUser.Tag_LastSyncEntropy)+"", modifyListSize+"");
		}
	};
	
	/**
	 * Locks the shared adapter instance so its open and close do not interleave with the other
	 * database tasks; returns 0 when the query gives no cursor.
	 */
	private class DbReaderModifyListSize extends AsyncDbReader
	{
		@Override
		protected Object doInBackground(String... arg0)
		{
			EzDbAdapter ezDbAdapter = EzDbAdapter.getInstance(context);
			synchronized (ezDbAdapter)
			{
				int result = 0;
				ezDbAdapter.open();
				Cursor cur = null;
				try
				{
					cur = TableModify.getAllModifyRecord(ezDbAdapter.getDb());
					if(cur != null)
					{
						result = cur.getCount();
					}
				}
				finally
				{
					if(cur != null)
						cur.close();
				}
				ezDbAdapter.close();
				return result;
			}
		}
	}
	
	/**
	 * Flattens the top-level fields of the JSON reply into a string map read by the success
	 * listener.
	 */
	private IParseMethod syncPrepareParseMethord = new IParseMethod()
	{
		public IEntityData parse(String result)
		{
			IEntityData ied = new MapEntityData();
			Map<String, String> responseMap = JsonParser.IteratorJsonSingle(result, null);
			ied.putData(responseMap);
			return ied;
		}
	};
	
	private DataListener syncPrepareBeginListener = new DataListener(){
		public void OnDataProcess(Object obj) {}
	};
	
	/**
	 * Network failure of the prepare request ends the run with SyncPrepare.
	 */
	private DataListener syncPrepareErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			 broadCastErrorAndFinish(Value_SyncErrorCode_SyncPrepare);
		}
	};
	
	private DataListener syncPrepareParseErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			broadCastErrorAndFinish(Value_SyncErrorCode_SyncPrepare);
		}
	};
	
	/**
	 * Status 1 branches on sync_require: for example, 1 or 3 stores sync_tag and starts uploading,
	 * 0 or 2 goes to the transfer step, and any other value ends with an error. Statuses 3 and 4
	 * mean no authority; 7 and 8 refresh the token, and since curProcess is still Prepare, the
	 * refresh reruns syncPrepare.
	 */
	private DataListener syncPrepareParseSucessListener = new DataListener(){
		public void OnDataProcess(Object obj) {
			MapEntityData received = (MapEntityData)obj;
			int status = received.getIntValue("status");
			switch(status)
			{
			case 1: //sync prepare sucess
				syncRequire = received.getIntValue("sync_require");
				if(syncRequire == 0)//无数据要同步
				{
					 oldDataSyncFinished();
				}
				else if(syncRequire == 1)//有数据上传
				{
					syncTag = received.getStrValue("sync_tag");
					syncUp();
				}
				else if(syncRequire ==2)
				{
					oldDataSyncFinished();
				}
				else if(syncRequire == 3)
				{
					syncTag = received.getStrValue("sync_tag");
					syncUp();
				}
				else
				{
					broadCastErrorAndFinish(Value_SyncErrorCode_SyncPrepare);
				}
				break;
			case 3: //syncPrepare no authority
				syncNoAuthority();
				break;
			case 4: //syncPrepare no authority
				syncNoAuthority();
				break;
			case 7: //update token
				updateToken();
				break;
			case 8: //update token
				updateToken();
				break;
			default:
				broadCastErrorAndFinish(Value_SyncErrorCode_SyncPrepare);
				break;
			}
		}
	};
	
	/**
	 * Same flattening as the prepare parser; upsync_results stays a JSON string to be parsed
	 * later.
	 */
	private IParseMethod syncUpParseMethord = new IParseMethod()
	{
		public IEntityData parse(String result)
		{
			IEntityData ied = new MapEntityData();
			Map<String, String> responseMap = JsonParser.IteratorJsonSingle(result, null);
			ied.putData(responseMap);
			return ied;
		}
	};
	
	private DataListener syncUpBeginListener = new DataListener(){
		public void OnDataProcess(Object obj) {}
	};
	
	/**
	 * Network failure of the upload request ends the run with UpSync.
	 */
	private DataListener syncUpErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
		}
	};
	
	private DataListener syncUpParseErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
		}
	};
	
	/**
	 * Status 1 passes the per-item results on for local clean-up; 3 and 4 mean no authority, 7 and
	 * 8 refresh the token and resume at syncUp, and 2 or any other status ends with UpSync.
	 */
	private DataListener syncUpParseSucessListener = new DataListener(){
		public void OnDataProcess(Object obj) {
			MapEntityData received = (MapEntityData)obj;
			int status = received.getIntValue("status");
			// Read before the switch but used only in the status 1 branch.
			String itemResult = received.getStrValue("upsync_results");
			switch(status)
			{
			case 1: //up sync sucess
				processUpSyncResult(itemResult);
				break;
			case 2:
				broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
				break;
			case 3: //up sync no authority
				syncNoAuthority();
				break;
			case 4: //up sync no authority
				syncNoAuthority();
				break;
			case 7: //update token
				updateToken();
				break;
			case 8: //update token
				updateToken();
				break;
			default:
				broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
				break;
			}
		}
	};
	
	/**
	 * A true result starts the next round, so upload repeats until a read finds no records; false,
	 * including an empty result list, ends with UpSync.
	 */
	private AsyncDbReader.DataListener processUpSyncResultListener = new AsyncDbReader.DataListener(){
		@Override
		public void onBeginReading() {}
		@Override
		public void onFinishReading(Object obj) {
			boolean result = ((Boolean)obj).booleanValue();
			if(result)
				syncUp();
			else
				broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
		}
	};
	
	/**
	 * Parses upsync_results as an array of maps and returns false if it is empty. Inside a
	 * transaction it deletes the change records whose target id equals each item's "uid", skipping
	 * items without one. Any exception skips setTransactionSuccessful, so endTransaction rolls
	 * back every deletion of that round.
	 */
	private class DbProcessUpSyncResult extends AsyncDbReader
	{
		@Override
		protected Object doInBackground(String... arg0)
		{
			String itemResult = arg0[0];
			ArrayList<Map<String, String>> itemResultList = JsonParser.IteratorJsonArr(itemResult, null);
			if(itemResultList.size() == 0)
				return false;
			//begin process db
			EzDbAdapter ezDbAdapter = EzDbAdapter.getInstance(context);
			synchronized (ezDbAdapter)
			{
				boolean result = true;
				ezDbAdapter.open();
				ezDbAdapter.getDb().beginTransaction();
				try
				{
					for(int i=0;i<itemResultList.size();i++)
					{
						String uid = itemResultList.get(i).get("uid");
						if(uid != null)
						{
							TableModify.delModifyRecordByTargetId(uid, ezDbAdapter.getDb());
						}
					}
					ezDbAdapter.getDb().setTransactionSuccessful();
				}
				catch(Exception e)
				{
					result = false;
				}
				finally
				{
					ezDbAdapter.getDb().endTransaction();
				}
				ezDbAdapter.close();
				return result;
			}
		}
	}
	
	/**
	 * Builds one batch from the cursor: each item has content_type, uid, edit_mode, edit_time and
	 * the record's content_data. If the server acknowledges every uid, 450 records with distinct
	 * targets go out as 200, 200 and 50, and the fourth read finds zero and calls
	 * oldDataSyncFinished.
	 */
	private AsyncDbReader.DataListener dbReaderModifyListDataListener = new AsyncDbReader.DataListener(){
		@Override
		public void onBeginReading() {}
		@Override
		public void onFinishReading(Object obj) {
			Cursor cur = (Cursor)obj;
			try
			{
				if(cur.getCount() > 0)
				{
					EzDbAdapter ezDbAdapter = EzDbAdapter.getInstance(context);
					JSONArray modifyDataJsonArr = new JSONArray();
					synchronized (ezDbAdapter)
					{
						ezDbAdapter.open();
						try
						{
							// The first min(count, 200) rows are taken in cursor order.
							for(int i=0;i<cur.getCount() && i<Value_Max_UpSyncDataSize;i++)
							{
								cur.moveToPosition(i);
								JSONObject modifyDataJsonItem = new JSONObject();
								modifyDataJsonItem.put("content_type", cur.getString(cur.getColumnIndex(TModify.Tag_TargetType)));
								modifyDataJsonItem.put("uid", cur.getString(cur.getColumnIndex(TModify.Tag_TargetId)));
								modifyDataJsonItem.put("edit_mode", cur.getString(cur.getColumnIndex(TModify.Tag_EditMode)));
								modifyDataJsonItem.put("edit_time", cur.getString(cur.getColumnIndex(TModify.Tag_Time)));
								// The target type column is read as an int to choose the table,
								// while the same column is sent as a string in content_type.
								modifyDataJsonItem.put("content_data", getContentDataInJson(cur.getInt(cur.getColumnIndex(TModify.Tag_TargetType)), cur.getString(cur.getColumnIndex(TModify.Tag_TargetId)), ezDbAdapter.getDb()));
								modifyDataJsonArr.put(modifyDataJsonItem);
							}
						}
						catch(Exception e)
						{
							// Any failure building the batch ends the run; the inner finally still
							// closes the adapter and the outer finally closes the cursor.
							broadCastErrorAndFinish(Value_SyncErrorCode_UpSync);
							return;
						}
						finally
						{
							ezDbAdapter.close();
						}
					}
					DUser dUser = SiDUser.getInstance().getDefaultUser(context);
					connectSycnUpApi(dUser.getValueStr(TUser.Tag_WebId),SiDSetting.getInstance().getDevId(context),SiDUser.getInstance().getToken(),syncTag,modifyDataJsonArr);
				}
				else
				{
					// No pending records left means the upload phase is complete.
					oldDataSyncFinished();
				}
			}
			finally
			{
				// The listener owns the cursor it receives and closes it on every path.
				if(cur != null)
					cur.close();
			}
		}
	};
	
	/**
	 * Returns the open query cursor to dbReaderModifyListDataListener, which reads and closes it.
	 */
	private class DbReaderModifyListData extends AsyncDbReader
	{
		@Override
		protected Object doInBackground(String... arg0)
		{
			EzDbAdapter ezDbAdapter = EzDbAdapter.getInstance(context);
			synchronized (ezDbAdapter)
			{
				ezDbAdapter.open();
				Cursor cur = TableModify.getAllModifyRecord(ezDbAdapter.getDb());
				ezDbAdapter.close();
				return cur;
			}
		}
	}
	
	/**
	 * 更新token
	 */
	private IParseMethod updateTokenParseMethod = new IParseMethod()
	{
		public IEntityData parse(String result)
		{
			IEntityData ied = new MapEntityData();
			Map<String, String> responseMap = JsonParser.IteratorJsonSingle(result, null);
			ied.putData(responseMap);
			return ied;
		}
	};
	
	private DataListener updateTokenBeginListener = new DataListener(){
		public void OnDataProcess(Object obj) {}
	};
	
	/**
	 * Network failure of the login request ends the run with AccountError.
	 */
	private DataListener updateTokenErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			broadCastErrorAndFinish(Value_SyncErrorCode_AccountError);
		}
	};
	
	private DataListener tokenParseErrorListener = new DataListener(){
		public void OnDataProcess(Object obj)
		{
			broadCastErrorAndFinish(Value_SyncErrorCode_AccountError);
		}
	};
	
	/**
	 * Only status 1 counts as a successful login: the new token is stored before getTokenSucess
	 * resumes, so the resumed request uses it. Any other status ends with AccountError.
	 */
	private DataListener tokenParseSucessListener = new DataListener(){
		public void OnDataProcess(Object obj) {
			IEntityData ied = (IEntityData)obj;
			int status = ied.getIntValue("status");
			switch(status)
			{
			case 1://更新成功
				SiDUser.getInstance().updateToken(ied.getStrValue("token"));
				getTokenSucess();
				break;
			default:
				broadCastErrorAndFinish(Value_SyncErrorCode_AccountError);
				break;
			}
		}
	};
	/**
	 * 更新token end
	 */
	
	//http request
	private WebUtil.WebCommListener webCommListener = new WebUtil.WebCommListener() {

		// The loader is null here because oldDataSyncFinished passes setLoader(null); success
		// moves on to deleting the old data.
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if(null != loader)
				loader.dismiss();
			oldDataTransFinished();
		}

		// A failed transfer request ends the run with Value_RequestServerTransError, and the old
		// database is kept.
		@Override
		public boolean onError(String status, String response,
				DialogFragment loader) {
			if(null != loader)
				loader.dismiss();
			broadCastErrorAndFinish(Value_RequestServerTransError);
			return false;
		}
		
	};
	//http request end
}
