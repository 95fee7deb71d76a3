/*
 * Builds an FDProgress from a Robolectric attribute set and reads its private fields. This
 * confirms that a color literal, a color resource reference and a pixel dimension are resolved. It
 * also checks that ids in R classes of several packages resolve to the expected resource entry
 * names.
 */
package net.renretix.progresswheel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.util.AttributeSet;

@RunWith(RobolectricTestRunner.class)
public class FDProgressTest {

	/**
	 * Reads a field declared on FDProgress itself; getDeclaredField does not search superclasses,
	 * so the field must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = FDProgress.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void readsItsAttributesThroughTheHandWrittenStyleable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.rimcolor1, "#ff112233")
				.addAttribute(R.attr.bgcolor, "@color/lib_fd_r4")
				.addAttribute(R.attr.rimwidth, "7px")
				.build();
		FDProgress progress = new FDProgress(context, attrs);
		// "#ff112233" parses to the ARGB int 0xff112233, and the boxed value must equal the field.
		assertEquals(0xff112233, field(progress, "rimColor1"));
		// The reference @color/lib_fd_r4 must resolve to the same int the resources give for that
		// id.
		assertEquals(context.getResources().getColor(net.renretix.customwidget.R.color.lib_fd_r4), field(progress, "bgColor"));
		// px is not scaled by density, so 7px stays 7.
		assertEquals(7, field(progress, "rimWidth"));
	}

	@Test
	public void pinnedIdsOfTheHandWrittenRClassesResolve() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("lib_fd_r1_dark", context.getResources().getResourceEntryName(net.renretix.customwidget.R.color.lib_fd_r1_dark));
		assertEquals("tag", context.getResources().getResourceEntryName(com.norvitia.lib.tagview.widget.R.layout.tag));
		assertEquals("AppTheme", context.getResources().getResourceEntryName(R.style.AppTheme));
		// The two R classes must give status_rim_width the same dimen id.
		assertEquals(com.zaltedor.ggg.R.dimen.status_rim_width, net.renretix.customwidget.R.dimen.status_rim_width);
	}
}
