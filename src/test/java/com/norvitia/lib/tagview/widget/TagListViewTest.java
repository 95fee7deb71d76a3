/*
 * Runs FlowLayout and TagListView under Robolectric. One test measures and lays out fixed-size
 * children to check row breaks and spacing. The other drives a tag input with a limit of two
 * through adding, checking, click-deleting and a blank entry.
 */
package com.norvitia.lib.tagview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class TagListViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a plain view with a fixed size. newLine asks FlowLayout to begin a new row before it.
	 */
	private static View box(Context c, int w, int h, boolean newLine) {
		View v = new View(c);
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(w, h);
		lp.newLine = newLine;
		v.setLayoutParams(lp);
		return v;
	}

	@Test
	public void flowLayoutBreaksRowsWhenAChildDoesNotFitOrAsksForANewLine() {
		FlowLayout flow = new FlowLayout(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.horizontalSpacing, "10px")
				.addAttribute(R.attr.verticalSpacing, "5px").build());
		flow.addView(box(context, 40, 20, false));
		flow.addView(box(context, 40, 30, false));
		flow.addView(box(context, 40, 20, false)); // 50 + 40 + 10 + 40 > 100: next row
		flow.addView(box(context, 10, 10, true)); // fits, but asks for its own row
		// With 10px between columns and 5px between rows, the second box sits at 40 + 10 = 50. The
		// first row is 30 tall, so the third box starts at 30 + 5 = 35. The fourth box would fit
		// beside it but goes to 35 + 20 + 5 = 60, which makes the height 60 + 10 = 70.
		flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, 100, flow.getMeasuredHeight());
		int[][] expected = { { 0, 0 }, { 50, 0 }, { 0, 35 }, { 0, 60 } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("x of " + i, expected[i][0], flow.getChildAt(i).getLeft());
			assertEquals("y of " + i, expected[i][1], flow.getChildAt(i).getTop());
		}
		assertEquals(70, flow.getMeasuredHeight());
	}

	@Test
	public void reachingTheTagLimitLocksTheInputAndAClickDeletesATag() {
		TagListView list = new TagListView(context);
		list.setIsInputMode(true);
		list.setHint("选择标签");
		list.setMaxTagNum(2);
		list.setExceedTip("最多2个");
		final List<Integer> changes = new ArrayList<Integer>();
		list.setOnTagChangeListener(new TagListView.OnTagsChanged() {
			@Override
			public void onTagsChanged(ArrayList<Map<String, String>> tags) {
				changes.add(tags.size());
			}
		});
		list.initTags(new ArrayList<Map<String, String>>(), false);
		// The text input is the last child, and tags are placed before it.
		EditText input = (EditText) list.getChildAt(list.getChildCount() - 1);
		assertTrue(input.isEnabled());

		list.addTag(tag("1", "工作"));
		list.addTag(tag("2", "家庭"));
		// There are two tag views plus the input. Reaching the limit disables the input and
		// replaces its hint with the exceed tip.
		assertEquals(3, list.getChildCount());
		assertTrue(list.getChildAt(0) instanceof TagView);
		assertFalse(input.isEnabled());
		assertEquals("最多2个", input.getHint().toString());

		TagView first = (TagView) list.getChildAt(0);
		first.setChecked(true);
		assertTrue(contains(first.getDrawableState(), android.R.attr.state_checked));
		first.performClick();
		assertEquals(1, list.getTags().size());
		assertEquals("家庭", list.getTags().get(0).get("name"));
		// The deletion notifies the listener once, with one tag left. The two addTag calls record
		// nothing, and freeing a slot restores the hint and re-enables the input.
		assertEquals("[1]", changes.toString());
		assertEquals("选择标签", input.getHint().toString());
		assertTrue(input.isEnabled());

		input.setText(" \n"); // an Enter with no name adds nothing
		assertEquals("", input.getText().toString());
		assertEquals(1, list.getTags().size());
	}

	private static Map<String, String> tag(String id, String name) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("uid", id);
		m.put("name", name);
		return m;
	}

	private static boolean contains(int[] states, int state) {
		for (int s : states) {
			if (s == state) {
				return true;
			}
		}
		return false;
	}
}
