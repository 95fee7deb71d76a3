/*
 * An activity where the user requests a password reset mail. Submitting checks the email and the
 * network, then posts through a DataProvider whose listeners drive the progress dialog: begin
 * shows it, a load or parse error dismisses it with a toast, and success dismisses it and acts on
 * the returned status. initParams must run before initWidget, because the dialog is built with the
 * context set there.
 */
package net.renretix.olddatatrans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.olddatatrans.dbold.SiDSetting;

public class FindPw extends Activity {	
	/**
	 * Values the server returns in the "status" field of the reply.
	 */
	private static final int Value_FindResult_Sucess=0;
	private static final int Value_FindResult_EmailNotExist=1;
	private static final int Value_FindResult_SendFailed=2;
	public static final String Tag_OpenMode="openmode";
	public static final int Value_OpenMode_AccountPw=1;
	public static final int Value_OpenMode_AppPw=2;
	
	private Context context;
	private ProgressDialog pd;
	private DataProvider findPwDP;
	private HttpData findPwHttpData;
	private String userEmail;
	private int openMode;	//1:为找回账号密码，2:为找回程序密码	
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.olddata_ac_findpw);
		
		initParams();
		initWidget();
	}
	
	//初始化参数
	private void initParams(){		
		context=this;
		// Account mode is set here; the submit handler takes the app-password branch only when
		// openMode is 2.
		openMode=Value_OpenMode_AccountPw;
		
		//DataProvider		
		findPwDP=new DataProvider();
		findPwDP.setBeginLoadListener(beginLoadListener);
		findPwDP.setLoadErrorListener(loadErrorListener);		
		findPwDP.setParseErrorListener(parseErrorListener);
		findPwDP.setParseSuccessListener(parseSuccessListener);
		findPwDP.setParseMethod(parseMethod);
		
	}
	
	//初始化窗口小部件
	private void initWidget(){
		TextView tvDesc=(TextView)findViewById(R.id.header_tv_subtitle);
		tvDesc.setVisibility(View.GONE);
		
		ImageButton bt=(ImageButton)findViewById(R.id.header_bt_right1);
		bt.setVisibility(View.INVISIBLE);
				
		Button btSubmit=(Button)findViewById(R.id.ac_findpw_bt_submit);
		btSubmit.setOnClickListener(onBtSubmitClick);
		
		// The listeners use pd, so it must exist before any request; being non-cancelable, it
		// stays up until a listener dismisses it.
		pd=new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(false);
		pd.setCancelable(false);		
	}
		
	//按键事件
	private View.OnClickListener onBtSubmitClick=new View.OnClickListener(){
		public void onClick(View arg){
			//收起输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm.isActive()) {
		    	imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		    
		    EditText etUserEmail=(EditText)findViewById(R.id.ac_findpw_et_email);
			userEmail=etUserEmail.getText().toString();
		
			if(userEmail.equals("")){	//判断输入的邮箱是否为空
				Toast.makeText(context, context.getResources().getString(R.string.tip_input_account), Toast.LENGTH_SHORT).show();
			}		
			else{	//判断邮箱格式是否合法
				String reg = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
				
				if(!userEmail.matches(reg)){
					Toast.makeText(context, context.getResources().getString(R.string.tip_email_invalidate), Toast.LENGTH_SHORT).show();
				}
				else{
					if(!HttpHelper.isNetworkConnected(context))
						Toast.makeText(context, context.getResources().getString(R.string.net_not_find_please_set), Toast.LENGTH_SHORT).show();
					else{						
						findPwHttpData=new HttpData();
						// Both modes post the email; app mode also sends the locally stored
						// "entrypw" value as "pwd" and targets the app endpoint.
						findPwHttpData.ConnectType=HttpData.Key_ConnectType_Post;
						findPwHttpData.addParams("email", userEmail);
						if(openMode==Value_OpenMode_AccountPw)
							findPwHttpData.Url=CVUrl.UrlFindAccountPW;
						else if(openMode==Value_OpenMode_AppPw){
							//附带本地保存的程序密码做验证
							findPwHttpData.addParams("pwd", SiDSetting.getInstance().getStrValue(context, "entrypw"));
							findPwHttpData.Url=CVUrl.UrlFindAppPW;
						}
						
						findPwDP.setHttpData(findPwHttpData);
						// The result comes back through the listeners set in initParams, not as a
						// return value.
						findPwDP.getDataFromNet();
					}//if net is ok					
				}//if is email valid
			}//else from is input empty check						
		}//onClick		
	};			
		
	//解析函数
	private IParseMethod parseMethod=new IParseMethod(){
		public IEntityData parse(String result){
			IEntityData parseResult=new MapEntityData();
			
			// Flattens the JSON reply into string pairs; parseSuccessListener reads "status" from
			// this map.
			Map<String, String> loginData=JsonParser.IteratorJsonSingle(result, null);
			
			parseResult.putData(loginData);
			return parseResult;
		}
	};
	
	//开始下载监听器
	private DataListener beginLoadListener=new DataListener(){
		public void OnDataProcess(Object obj){
			pd.setMessage(context.getResources().getString(R.string.net_wait));
			pd.show();
		}
	};
		
	//下载出错监听器
	private DataListener loadErrorListener=new DataListener(){
		public void OnDataProcess(Object obj){
			pd.dismiss();
			Toast.makeText(context, context.getResources().getString(R.string.net_exception_try_again), Toast.LENGTH_SHORT).show();
		}
	};
		
	//解析出错监听器
	private DataListener parseErrorListener=new DataListener(){
		public void OnDataProcess(Object obj){
			Toast.makeText(context, context.getResources().getString(R.string.net_exception_try_again), Toast.LENGTH_SHORT).show();
			pd.dismiss();
		}
	};
	
	//解析成功监听器
	private DataListener parseSuccessListener=new DataListener(){
		public void OnDataProcess(Object obj){
			pd.dismiss();
			
			// The cast holds because parseMethod returns a MapEntityData.
			MapEntityData msgResult=(MapEntityData)obj;
			int status=msgResult.getIntValue("status");
			// 0 shows a dialog whose OK closes the activity; 1 and 2 show toasts and leave the
			// page open for another try; any other value gets a generic network toast.
			switch(status){
			case Value_FindResult_Sucess:
				//弹出提示框
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提交成功")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("我们已经给您的邮箱发送了一封邮件，按照邮件的操作就可以找回密码了。")
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {//点确定		    			
						//关闭当前页面
						finish();
					}
				})
				.show();
				break;
			case Value_FindResult_EmailNotExist:
				Toast.makeText(context, context.getResources().getString(R.string.tip_findpw_email_not_registered), Toast.LENGTH_SHORT).show();
				break;
			case Value_FindResult_SendFailed:
				Toast.makeText(context, "发送邮件失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(context, "网络发送错误", Toast.LENGTH_SHORT).show();
				break;						
			}
		}
	};
}
