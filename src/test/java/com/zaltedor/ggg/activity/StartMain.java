package com.zaltedor.ggg.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Main run in Robolectric with the web service stand-in up, until its first screen
 * shows; that screen is drawn into target/start-main.png and its texts are printed. Its name is
 * outside Surefire's default pattern: it runs alone with `mvn -B -ntp test -Dtest=StartMain`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain {

	@Test
	public void start() throws Exception {
		MainHost host = new MainHost().up();
		try {
			Main main = host.startMain();
			View decor = main.getWindow().getDecorView();
			int w = main.getResources().getDisplayMetrics().widthPixels;
			int h = main.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target", "start-main.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Main's first screen (" + w + "x" + h + "): " + png.getAbsolutePath());
			for (String text : MainHost.texts(decor)) {
				System.out.println("  " + text);
			}
		} finally {
			host.down();
		}
	}
}
