/*
 * Test screen with two buttons that share a generated picture. generateSharePic picks one of three
 * raw images at random, writes it as a JPEG to a fixed path under external storage and returns
 * that path, or null if the write throws. The first button builds a Qzone share bundle and posts
 * shareToQzone to the main thread; qZoneShareListener reports the result with toasts. The second
 * button looks for an installed activity that accepts image sends and whose package or activity
 * name contains "com.qzone", then sends the file to it directly through a system intent. mTencent
 * is static, so every instance shares it, and each onCreate replaces it.
 */
package net.renretix.fdtodolist.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zaltedor.ggg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.opensocial.qq.ThreadManager;

public class TestShareQQ extends SwipeBackActivity {

	/**
	 * Default QQ share type; sdkShare stores it under the Qzone type key.
	 */
	private int shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
	private Context mContext;
	/**
	 * Static field, so it outlives this activity instance; each onCreate overwrites it with a new
	 * instance.
	 */
	private static Tencent mTencent;
	/**
	 * Created by showLoading; dismissLoading does nothing until showLoading has run.
	 */
	private FgLoaderDialog loaderDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_share_qq);
		mContext = this;
		Button sdkShare = (Button) findViewById(R.id.bt_qq_share);
		sdkShare.setOnClickListener(onBtClick);
		Button helperShare = (Button) findViewById(R.id.bt_qzone_share);
		helperShare.setOnClickListener(onQZoneClick);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
	}
	private void showLoading() {
		loaderDialog = FgLoaderDialog.newInstance(getString(R.string.login_ing)); // 用指定字串显示
		loaderDialog.show(getSupportFragmentManager(), "dialog");
	}

	private void dismissLoading() {
		if (loaderDialog != null) {
			loaderDialog.dismiss();
		}
	}
	private View.OnClickListener onBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            	sdkShare();
            }
    };
	// 通过系统分享把图片发给QZone应用
	private View.OnClickListener onQZoneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matched case-insensitively against both the package name and the activity name; the
			// first matching entry wins.
			String type = "com.qzone";
			ResolveInfo targetAppInfo = null;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// Flags 0 lists every activity that accepts an ACTION_SEND of image/jpeg.
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					if (info.activityInfo.packageName.toLowerCase().contains(type)
							|| info.activityInfo.name.toLowerCase().contains(type)) {
						targetAppInfo = info;
						break;
					}
				}
			}
			// The picture is written before the target check, so the file is produced even when no
			// matching app exists.
			String picPath = generateSharePic();
			if (picPath == null) {
				return;
			}
			Uri uri = Uri.parse(picPath);
			// With no matching app the click ends silently, with no message to the user.
			if (targetAppInfo == null) {
				return;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// An explicit component sends the intent straight to the matched activity, so the
			// system chooser is skipped.
			shareIntent.setComponent(new ComponentName(targetAppInfo.activityInfo.packageName,
					targetAppInfo.activityInfo.name));
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "your text");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// Started with FLAG_ACTIVITY_NEW_TASK, so the receiving app runs in its own task.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		}
	};
    private void sdkShare() {
		Bundle params = new Bundle();
		params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, shareType);
		params.putString(QzoneShare.SHARE_TO_QQ_TITLE, "test title");
		params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, "test summary");
		params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, "http://www.sharetarget.example");
		ArrayList<String> imgs = new ArrayList<String>();
		// The list holds the single path returned by generateSharePic.
		imgs.add(generateSharePic());
		params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgs);
		doShareToQzone(params);
	}
	IUiListener qZoneShareListener = new IUiListener() {

		@Override
		public void onCancel() {
			Toast.makeText(mContext, "取消了", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(mContext, "错误了", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(mContext, "完成了", Toast.LENGTH_SHORT).show();
		}
		
	};
    /**
     * The share call is posted to the main-thread handler from ThreadManager; if mTencent is null,
     * the posted task does nothing.
     */
    private void doShareToQzone(final Bundle params) {
		// QZone分享要在主线程做
		ThreadManager.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				if (null != mTencent) {
					mTencent.shareToQzone(TestShareQQ.this, params, qZoneShareListener);
				}
			}
		});
	}
    private String generateSharePic() {
		Resources res = getResources();
		String[] contents = res.getStringArray(R.array.tips_share_app);
		// Math.random() is in [0,1), so scaling by the length and truncating gives an index from 0
		// to length-1. For example, with 5 entries, 0.99 gives index 4.
		int random = (int) (Math.random() * contents.length);
		String s = contents[random];
		Bitmap bmp;
		// Gives 0, 1 or 2 with equal chance, which picks share1, share2 or share3.
		int random2 = (int) (Math.random() * 3);
		if (random2 == 0) {
			bmp = BitmapFactory.decodeResource(res, R.raw.share1);
		} else if (random2 == 1) {
			bmp = BitmapFactory.decodeResource(res, R.raw.share2);
		} else {
			bmp = BitmapFactory.decodeResource(res, R.raw.share3);
		}
		String SDPATH = Environment.getExternalStorageDirectory() + "/";
		// The file name is fixed, so each call overwrites the previous picture.
		String picPath = SDPATH + "gxtodo/" + "img/" + "rec_share.jpg";
		File dirFiles = new File(SDPATH + "gxtodo/" + "img/");
		// 文件不存在则创建文件，先创建目录
		if (!dirFiles.exists()) {
			dirFiles.mkdirs();
		}
		// 在指定位置创建图片
		if (bmp != null) {
			try {
				// The JPEG is written at quality 100. Any exception while opening, compressing or
				// closing sets picPath to null, so callers receive null.
				FileOutputStream fOut = new FileOutputStream(picPath);
				// 写入sd卡中
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();

			} catch (Exception e) {
				e.printStackTrace();
				picPath = null;
			}
		}
		Log.d("ICY", "the pic path is:" + picPath);
		return picPath;
	}
}
