/*
 * onCreate reads the whole log file through readLog and shows it in one TextView, or a fixed
 * message when nothing was read.
 */
package net.renretix.fdtodolist.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.crash.LogToFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Debug screen opened from TestAc's "查看崩溃信息": shows the step log that crash.LogToFile wrote,
 * the file fd_log.txt in the temporary folder.
 */
public class TestShowCrash extends SwipeBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_show_crash);

		TextView tvCrash = (TextView) findViewById(R.id.tv_crash);
		String log = readLog();
		if (TextUtils.isEmpty(log)) {
			tvCrash.setText("没有崩溃信息");
		} else {
			tvCrash.setText(log);
		}
	}

	private String readLog() {
		File file = LogToFile.Log_File;
		if (!file.exists()) {
			// A missing file gives null and an empty file gives "", and both are shown as the
			// no-crash message.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends, so each line gets "\n" back, and the text always ends
				// with one.
				sb.append(line).append("\n");
			}
		} catch (Exception e) {
			// A read error is shown after whatever was read before it.
			sb.append(e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return sb.toString();
	}
}
