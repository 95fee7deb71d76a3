package net.renretix.fdtodolist.crash;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends step logs to a text file in the temporary folder (the app's cache folder on a device),
 * so a screen's steps can be read after a crash.
 */
public class LogToFile {

	/** The log file, which TestShowCrash shows. */
	public static final File Log_File = new File(System.getProperty("java.io.tmpdir", "."), "fd_log.txt");

	public static synchronized void addLog(String log) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(Log_File, true), "UTF-8");
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
			writer.write(time + "\n" + log + "\n");
		} catch (Exception e) {
			Log.e("ICY", "LogToFile error:" + e.toString());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
