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
 * so a screen's steps can be read after a crash. The file starts over once it passes 512 KB.
 */
public class LogToFile {

	private static final String File_Name = "fd_log.txt";
	private static final long Max_Size = 512 * 1024;

	public static synchronized void addLog(String log) {
		Writer writer = null;
		try {
			File dir = new File(System.getProperty("java.io.tmpdir", "."));
			File file = new File(dir, File_Name);
			boolean append = file.length() < Max_Size;
			writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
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
