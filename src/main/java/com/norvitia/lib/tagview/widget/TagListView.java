/*
 * Shows a list of tags, each a string map, as clickable views in a flow layout, with an optional
 * edit box for typing new ones. setTags or initTags fills the list and calls buildTags, which
 * rebuilds every child view; addTag and removeTag then keep the list and the child views in step,
 * and each goes through checkFirstItem and checkExceedMaxNum to refresh the edit box hint. Typed
 * text becomes a tag through the editor action, key and text-change listeners, which all lead to
 * addTagFromEditText. Changes are reported to an OnTagsChanged listener.
 */
package com.norvitia.lib.tagview.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagListView extends FlowLayout implements View.OnClickListener {

	/**
	 * Limit on tag count; zero or below means no limit, as checkExceedMaxNum returns early for it.
	 */
	private int maxTagNum = -1;
	private String exceedMaxTip = "";
	/**
	 * Appended to the hint only while the list is empty, in checkFirstItem and checkExceedMaxNum.
	 */
	private String white_spaces = "                                                                                                                         ";

	private boolean mIsDeleteMode = true;
	private boolean mIsInputMode = false;
	private String tagHint = "The TagList is empty~";
	/**
	 * Stays null until setTags or initTags runs, so one of them must be called before addTag,
	 * removeTag or any typing.
	 */
	private ArrayList<Map<String, String>> mTags;
	private OnTagsChanged onTagsChanged;
	private OnTagClickListener mOnTagClickListener;
	private int mTagViewBackgroundResId;
	private int mTagViewTextColorResId;
	private EditText etHint;
	/**
	 * Map keys for the display text and the id; setKeys changes them, and tags added before then
	 * keep their old keys.
	 */
	private String Key_Name = "name";
	private String Key_Id = "uid";

	public TagListView(Context context) {
		super(context);
		init();
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TagView) {
			Map<String, String> localTag = (Map<String, String>) v.getTag();
			if (mIsDeleteMode) {
				delAndNotifi(localTag);
			} else if (mOnTagClickListener != null) {
				mOnTagClickListener.onTagClick((TagView) v, localTag);
			}
		}
	}

	public void setKeys(String Key_Name, String Key_Id) {
		this.Key_Id = Key_Id;
		this.Key_Name = Key_Name;
	}

	private void init() {
	}

	private void buildTags() {
		// Rebuilds from scratch: a new edit box replaces the old one, so text still being typed is
		// lost.
		this.removeAllViews();
		etHint = new EditText(getContext());
		etHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		etHint.setTextColor(0x88000000);
		etHint.setHintTextColor(0x33000000);
		etHint.setBackgroundColor(0xFFFFFF);
		etHint.setHint(tagHint);
		etHint.setSingleLine(true);
		etHint.setImeOptions(EditorInfo.IME_ACTION_DONE);
		int etTBPadding = getResources().getDimensionPixelSize(R.dimen.tag_topbottome_margin);
		etHint.setPadding(0, etTBPadding, 0, etTBPadding);
		etHint.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						&& v.getText().toString().trim().length() > 0) {
					Map<String, String> tag = new HashMap<String, String>();
					tag.put(Key_Name, v.getText().toString().trim());
					// Typed tags get the id "-1"; addTagFromEditText treats that value as having
					// no real id.
					tag.put(Key_Id, "-1");
					v.setText("");
					addTagFromEditText(tag);
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		// Backspace on an empty box deletes the last tag, and Enter commits the typed text as a
		// tag. Any exception gives false, so the key is handled normally.
		etHint.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 捕获回车键和backspace事件
				try {
					if (v == etHint && event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_DEL
							&& etHint.getText().toString().length() == 0) {
						if (mTags.size() > 0) {
							delAndNotifi(mTags.get(mTags.size() - 1));
							return true;
						}
					}
					if (v == etHint && event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						Log.d("ICY", "in on key listener:enter down");
						TextView tv = (TextView) v;
						if (tv.getText().toString().trim().length() > 0) {
							Map<String, String> tag = new HashMap<String, String>();
							tag.put(Key_Name, tv.getText().toString().trim());
							tag.put(Key_Id, "-1");
							tv.setText("");
							addTagFromEditText(tag);
							InputMethodManager imm = (InputMethodManager) v.getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						}
					}
					return false;
				} catch (Exception e) {
					return false;
				}
			}
		});
		etHint.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Scans from the end for a newline, space, ASCII comma or full-width comma, and
				// removes it. For example, typing "abc," removes the comma and adds the tag "abc".
				// A newline also hides the keyboard.
				for (int i = s.length(); i > 0; i--) {
					// A replace shortens the text, so positions past the new end are skipped.
					if (i > s.length()) {
						continue;
					}
					if (s.subSequence(i - 1, i).toString().equals("\n")) {
						s.replace(i - 1, i, "");
						if (s.toString().trim().length() > 0) {
							Map<String, String> tag = new HashMap<String, String>();
							tag.put(Key_Name, s.toString().trim());
							tag.put(Key_Id, "-1");
							// Clearing the text runs this watcher again, but empty text finds no
							// separator and does nothing.
							etHint.setText("");
							addTagFromEditText(tag);
							InputMethodManager imm = (InputMethodManager) etHint.getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etHint.getWindowToken(), 0);
							break;
						}
						continue;
					}
					if (s.subSequence(i - 1, i).toString().equals(" ")
							|| s.subSequence(i - 1, i).toString().equals(",")
							|| s.subSequence(i - 1, i).toString().equals("，")) {
						s.replace(i - 1, i, "");
						if (s.toString().trim().length() > 0) {
							Map<String, String> tag = new HashMap<String, String>();
							tag.put(Key_Name, s.toString().trim());
							tag.put(Key_Id, "-1");
							etHint.setText("");
							addTagFromEditText(tag);
							return;
						}
					}
				}
			}
		});
		// In input mode the box is always shown as the last child. Otherwise it only appears,
		// disabled, as a placeholder hint when there are no tags.
		if (mIsInputMode) {
			this.addView(etHint);
		} else if (mTags.size() == 0) {
			etHint.setEnabled(false);
			this.addView(etHint);
		}
		checkFirstItem();

		if (mTags.size() <= 0) {
			return;
		}

		for (int i = 0; i < mTags.size(); i++) {
			inflateTagView(mTags.get(i), false);
		}
		checkExceedMaxNum();
	}

	private void inflateTagView(Map<String, String> tag, boolean isFirst) {
		// Mode and style setters only affect views built after the call, so updateDisplay is
		// needed to apply them to tags already shown.
		TagView localTagView = (TagView) View.inflate(getContext(), R.layout.tag, null);
		localTagView.setText(tag.get(Key_Name));
		localTagView.setTag(tag);
		if (mTagViewTextColorResId <= 0) {
			localTagView.setTextColor(0xCC000000);
		} else {
			localTagView.setTextColor(getResources().getColor(mTagViewTextColorResId));
		}
		// With no background set, tag_bg is stored in the field, so later tags reuse it.
		if (mTagViewBackgroundResId <= 0) {
			mTagViewBackgroundResId = R.drawable.tag_bg;
			localTagView.setBackgroundResource(mTagViewBackgroundResId);
		}
		if (mIsDeleteMode) {
			// Delete mode sets a 5 dp right padding and puts the close icon on the right.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
					getContext().getResources().getDisplayMetrics());
			localTagView.setPadding(localTagView.getPaddingLeft(), localTagView.getPaddingTop(),
					padding, localTagView.getPaddingBottom());
			localTagView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.forum_tag_close, 0);
		}
		localTagView.setBackgroundResource(mTagViewBackgroundResId);
		localTagView.setOnClickListener(this);
		if (mIsInputMode) {
			// Inserted just before the edit box, which is always the last child in input mode.
			this.addView(localTagView, getChildCount() - 1);
		} else {
			// Removes the empty-list placeholder once the first tag appears.
			if (etHint != null && etHint.getParent() == this) {
				this.removeView(etHint);
			}
			this.addView(localTagView);
		}
	}

	private void addTagFromEditText(Map<String, String> tag) {
		boolean has = false;
		// A name that already exists is replaced by the new map, keeping the old id unless that id
		// is "-1". The tag moves to the end and the listener is not called. Only a new name is
		// reported.
		for (int i = 0; i < mTags.size(); i++) {
			if (mTags.get(i).get(Key_Name).equals(tag.get(Key_Name))) {
				has = true;
				if (!mTags.get(i).get(Key_Id).equals("-1")) {
					tag.put(Key_Id, mTags.get(i).get(Key_Id));
				}
				removeTag(mTags.get(i));
				addTag(tag);
			}
		}
		if (!has) {
			addTag(tag);
			if (onTagsChanged != null) {
				onTagsChanged.onTagsChanged(mTags);
			}
		}
	}

	private void delAndNotifi(Map<String, String> tag) {
		removeTag(tag);
		if (onTagsChanged != null) {
			onTagsChanged.onTagsChanged(mTags);
		}
	}

	public void addTag(Map<String, String> tag) {
		addTag(tag, false);
	}

	public void addTag(Map<String, String> tag, boolean isFirst) {
		mTags.add(tag);
		checkFirstItem();
		inflateTagView(tag, isFirst);
		checkExceedMaxNum();
	}

	public void addTags(List<Map<String, String>> tags) {
		addTags(tags, false);
	}

	public void addTags(List<Map<String, String>> tags, boolean isFirst) {
		for (int i = 0; i < tags.size(); i++) {
			addTag(tags.get(i), isFirst);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Map<String, String>> getTags() {
		return this.mTags;
	}

	public View getViewByTag(Map<String, String> tag) {
		return findViewWithTag(tag);
	}

	public void removeTag(Map<String, String> tag) {
		// Both list removal and the view lookup match by map equality, so an equal copy of a tag
		// also removes it.
		this.mTags.remove(tag);
		this.removeView(getViewByTag(tag));
		checkFirstItem();
		// When the last tag goes, the view is rebuilt so the placeholder hint comes back.
		if (this.mTags.size() == 0)
			buildTags();
		checkExceedMaxNum();
	}

	/**
	 * 设置TagView的模式，如果为true，点击TagView会删除
	 * 
	 * @param isDeleteMode
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		this.mIsDeleteMode = isDeleteMode;
	}

	/**
	 * 设置是否可以输入新的Tag
	 * 
	 * @param isInputMode
	 */
	public void setIsInputMode(boolean isInputMode) {
		this.mIsInputMode = isInputMode;
	}

	public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
		this.mOnTagClickListener = onTagClickListener;
	}

	public void setOnTagChangeListener(OnTagsChanged tagChangeListener) {
		this.onTagsChanged = tagChangeListener;
	}

	public void setTagViewBackgroundRes(int tagViewBackgroundResId) {
		this.mTagViewBackgroundResId = tagViewBackgroundResId;
	}

	public void setTagViewTextColorRes(int tagViewTextColorResId) {
		this.mTagViewTextColorResId = tagViewTextColorResId;
	}

	public void setHint(String hint) {
		this.tagHint = hint;
	}

	public void setTags(ArrayList<Map<String, String>> tags) {
		setTags(tags, false);
	}

	public void setMaxTagNum(int num) {
		this.maxTagNum = num;
	}

	public void setExceedTip(String tip) {
		this.exceedMaxTip = tip;
	}

	private void checkExceedMaxNum() {
		// Example with a limit of 3: three or more tags show the exceed tip and disable input. One
		// or two tags show the normal hint and enable input. With none, only the hint changes.
		if (!mIsInputMode || maxTagNum <= 0) {
			return;
		}

		if (this.mTags.size() >= maxTagNum) {
			etHint.setHint(exceedMaxTip);
			etHint.setEnabled(false);
		} else if (this.mTags.size() == 0) {
			etHint.setHint(tagHint + white_spaces);
		} else {
			etHint.setHint(tagHint);
			etHint.setEnabled(true);
		}
	}

	/**
	 * Only the hint changes here; enabling is left to checkExceedMaxNum.
	 */
	private void checkFirstItem() {
		if (mIsInputMode) {
			if (mTags.size() == 0) {
				etHint.setHint(tagHint + white_spaces);
			} else {
				etHint.setHint(tagHint);
			}
		}
	}

	/**
	 * init or set the tags, replacing all previous existed tags
	 */
	public void setTags(ArrayList<Map<String, String>> tags, boolean clearExist) {
		// Copies the given entries into its own list, so later changes to the caller's list are
		// not seen here.
		if (mTags == null) {
			mTags = new ArrayList<Map<String, String>>();
		}
		mTags.clear();
		if (tags != null && tags.size() > 0) {
			for (int i = 0; i < tags.size(); i++) {
				mTags.add(tags.get(i));
			}
		}
		buildTags();
	}

	public void initTags(ArrayList<Map<String, String>> tags, boolean clearExist) {
		// Unlike setTags, keeps the caller's list itself, so both sides see each other's changes.
		this.mTags = tags;
		buildTags();
	}

	public interface OnTagClickListener {
		public void onTagClick(TagView v, Map<String, String> tag);
	}

	public interface OnTagsChanged {
		public void onTagsChanged(ArrayList<Map<String, String>> tags);
	}

	public void updateDisplay() {
		buildTags();
	}

	public String getUnAddedTag() {
		// Returns the pending trimmed text, or null before the first build.
		return (etHint != null) ? etHint.getText().toString().trim() : null;
	}

}
