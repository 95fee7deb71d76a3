/*
 * Listens for Chinese speech through the system SpeechRecognizer and shows the partial text as it
 * arrives. On the final result it builds a map with buildResult, hands it to the host activity and
 * dismisses. onCreateView creates the recognizer and starts listening at once. isListening
 * switches the positive button between stopping the recording and retrying after an error, and
 * onDismiss destroys the recognizer. buildResult reads a day (a relative word, a month-day date or
 * a weekday), then a period of the day, then a clock time, and cuts each matched phrase out of the
 * text that becomes the title.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renretix.fdtodolist.widget.CWButtonBar;

/**
 * Dictation dialog. It listens through the system's SpeechRecognizer and hands the host activity
 * (a SpeechResultListener) a map: "rc" (Integer) 0 when a time was understood, 4 for plain text;
 * "title" (String) the text; with a time also "starttime" and "endtime" (Long, millis, one hour
 * apart). Times are read only when the dialog was made with newInstance(true), and are then taken
 * out of the title ("明天下午3点开会" gives the title "开会").
 */
public class FgDialogSpeech extends DialogFragment {
	/**
	 * Argument key; its boolean decides whether buildResult reads times at all.
	 */
	private static final String Key_ParseTime = "parsetime";

	public static final int RC_Understood = 0;
	public static final int RC_TextOnly = 4;

	private SpeechResultListener listener;
	private SpeechRecognizer recognizer;
	private TextView tvTip;
	private CWButtonBar footBar;
	/**
	 * True from startListening until a result or an error arrives; the positive button reads it to
	 * choose between stopping and retrying.
	 */
	private boolean isListening = false;

	public static FgDialogSpeech newInstance(boolean parseTime) {
		FgDialogSpeech fg = new FgDialogSpeech();
		Bundle b = new Bundle();
		b.putBoolean(Key_ParseTime, parseTime);
		fg.setArguments(b);
		return fg;
	}

	public interface SpeechResultListener {
		public void onSpeechResult(Map<String, Object> result);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface leaves listener null; results are then
			// not delivered, but the dialog still dismisses.
			listener = (SpeechResultListener) activity;
		} catch (Exception e) {
			listener = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.ez_dfg_speech, container);
		tvTip = (TextView) view.findViewById(R.id.tip);
		footBar = (CWButtonBar) view.findViewById(R.id.foot);
		footBar.setTopLine().showButton(true, true)
			.setButtonLabel(R.string.cancel, R.string.label_speech_done)
			.setOnButtonClickListener(onFootBarClick);

		try {
			// Any exception leaves recognizer null, so the positive button falls through to
			// dismiss and onDismiss skips destroy.
			recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
			recognizer.setRecognitionListener(recognitionListener);
			startListening();
		} catch (Exception e) {
			recognizer = null;
			showError(R.string.tip_speech_error);
		}
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every way out (buttons, back, outside touch), so the recognizer is released once
		// whichever path closes the dialog.
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		super.onDismiss(dialog);
	}

	private void startListening() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The patterns below only read Chinese day, weekday and clock words, so recognition is
		// asked for in Mandarin.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		// Partial results reach onPartialResults, which replaces the tip with the text heard so
		// far.
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
		isListening = true;
		tvTip.setText(R.string.tip_speech_listening);
		footBar.setButtonLabel(R.string.cancel, R.string.label_speech_done);
		recognizer.startListening(intent);
	}

	private void showError(int res) {
		isListening = false;
		tvTip.setText(res);
		footBar.setButtonLabel(R.string.cancel, R.string.label_speech_retry);
	}

	private OnClickListener onFootBarClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// After an error or no match isListening is false, so the same button restarts
			// listening; the negative button, or a missing recognizer, cancels and closes.
			if (v.getId() == R.id.bt_positive && recognizer != null) {
				if (isListening) {
					// 说完了：停止录音，等待识别结果
					recognizer.stopListening();
					tvTip.setText(R.string.tip_speech_recognizing);
				} else {
					startListening();
				}
			} else {
				if (recognizer != null) {
					recognizer.cancel();
				}
				dismiss();
			}
		}
	};

	private RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
			tvTip.setText(R.string.tip_speech_recognizing);
		}

		@Override
		public void onError(int error) {
			// Both no match and timeout get the no-match tip; every other code gets the generic
			// error. Each switches the positive button to retry.
			if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
				showError(R.string.tip_speech_no_match);
			} else {
				showError(R.string.tip_speech_error);
			}
		}

		@Override
		public void onResults(Bundle results) {
			// An empty or missing final text counts as no match, and the dialog stays open for a
			// retry.
			isListening = false;
			String text = firstResult(results);
			if (TextUtils.isEmpty(text)) {
				showError(R.string.tip_speech_no_match);
				return;
			}
			if (listener != null) {
				// The current time is passed in, so relative words like 明天 are resolved against
				// the moment the result arrived.
				listener.onSpeechResult(buildResult(text, getArguments().getBoolean(Key_ParseTime),
						System.currentTimeMillis()));
			}
			dismiss();
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			String text = firstResult(partialResults);
			if (!TextUtils.isEmpty(text)) {
				tvTip.setText(text);
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	/**
	 * Returns the first recognised string, trimmed, or null when the bundle, the list or that
	 * entry is missing.
	 */
	private static String firstResult(Bundle results) {
		if (results == null) {
			return null;
		}
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (texts == null || texts.size() == 0 || texts.get(0) == null) {
			return null;
		}
		return texts.get(0).trim();
	}

	/* 以下为从识别文字中读出时间 */

	private static final String NUM = "[零〇一二两三四五六七八九十\\d]{1,3}";
	/**
	 * The 早 and 晚 forms (明早, 今晚…) also set the period in buildResult.
	 */
	private static final Pattern P_DAY = Pattern.compile("(大后天|后天|明天|今天|明早|明晚|今早|今晚)");
	/**
	 * Group 1 is the optional 下/这/本 prefix, group 2 the day; both 日 and 天 mean Sunday.
	 */
	private static final Pattern P_WEEK = Pattern.compile("(下个?|这个?|本)?(?:周|星期|礼拜)([一二三四五六日天1-7])");
	/**
	 * Each number is one to three digits or Chinese numerals, so "十二月二十五号" gives 十二 and 二十五.
	 */
	private static final Pattern P_DATE = Pattern.compile("(" + NUM + ")月(" + NUM + ")[日号]");
	private static final Pattern P_PERIOD = Pattern.compile("(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里)");
	/**
	 * Accepts an ASCII or a full-width colon, e.g. "15：30".
	 */
	private static final Pattern P_COLON = Pattern.compile("(\\d{1,2})[:：](\\d{2})");
	/**
	 * Group 2 is 半 or a minute count with an optional 分: "3点半" gives 3 and 半, "十点十五分" gives 十 and
	 * 十五分.
	 */
	private static final Pattern P_CLOCK = Pattern.compile("(" + NUM + ")[点时](半|" + NUM + "分?)?");

	/**
	 * Builds the result map for a recognised text; now is the time "today" refers to.
	 */
	static Map<String, Object> buildResult(String text, boolean parseTime, long now) {
		// Until a day or time is found, rc stays text-only and the title is the whole stripped
		// text; this is what returns when parseTime is false.
		Map<String, Object> result = new HashMap<String, Object>();
		text = stripPunctuation(text);
		result.put("rc", RC_TextOnly);
		result.put("title", text);
		if (!parseTime) {
			return result;
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Seconds and millis are zeroed so the start falls on a whole minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		boolean hasDay = false;
		boolean hasClock = false;
		String period = null;
		// Each matched phrase is cut from rest; what remains becomes the title.
		String rest = text;

		Matcher m = P_DAY.matcher(rest);
		if (m.find()) {
			String d = m.group(1);
			// 大后天 adds 3 days, 后天 2, any 明 word 1, any 今 word 0.
			int add = d.startsWith("大后") ? 3 : d.startsWith("后") ? 2 : d.startsWith("明") ? 1 : 0;
			c.add(Calendar.DAY_OF_MONTH, add);
			if (d.endsWith("早")) {
				period = "早上";
			} else if (d.endsWith("晚")) {
				period = "晚上";
			}
			hasDay = true;
			rest = cut(rest, m);
		} else if ((m = P_DATE.matcher(rest)).find()) {
			int month = toNumber(m.group(1));
			int day = toNumber(m.group(2));
			// A month or day out of range is ignored; hasDay stays false and the text stays in the
			// title.
			if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
				Calendar t = (Calendar) c.clone();
				t.set(Calendar.MONTH, month - 1);
				t.set(Calendar.DAY_OF_MONTH, day);
				// 已经过去的日期指明年
				if (t.get(Calendar.DAY_OF_YEAR) < c.get(Calendar.DAY_OF_YEAR)
						&& t.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
					t.add(Calendar.YEAR, 1);
				}
				c = t;
				hasDay = true;
				rest = cut(rest, m);
			}
		} else if ((m = P_WEEK.matcher(rest)).find()) {
			String w = m.group(2);
			int target = "日天".contains(w) ? 7 : "一二三四五六".indexOf(w) >= 0 ? "一二三四五六".indexOf(w) + 1
					: Integer.parseInt(w);
			// 周一为1，周日为7
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			int add = target - today;
			// On a Wednesday (3), "周五" adds 2 days and "下周五" adds 9; "周一" gives -2, which becomes
			// 5. The same weekday as today adds 0 without 下.
			if (m.group(1) != null && m.group(1).startsWith("下")) {
				add += 7;
			} else if (add < 0) {
				add += 7;
			}
			c.add(Calendar.DAY_OF_MONTH, add);
			hasDay = true;
			rest = cut(rest, m);
		}

		// A period word here overrides one set by 明早 or 今晚.
		m = P_PERIOD.matcher(rest);
		if (m.find()) {
			period = m.group(1);
			rest = cut(rest, m);
		}

		int hour = -1;
		int minute = 0;
		m = P_COLON.matcher(rest);
		// The colon form wins over the 点 form: "3:30" gives hour 3, minute 30.
		if (m.find()) {
			hour = Integer.parseInt(m.group(1));
			minute = Integer.parseInt(m.group(2));
			rest = cut(rest, m);
		} else if ((m = P_CLOCK.matcher(rest)).find()) {
			hour = toNumber(m.group(1));
			String min = m.group(2);
			if (min != null) {
				minute = min.equals("半") ? 30 : toNumber(min.replace("分", ""));
			}
			rest = cut(rest, m);
		}
		// Hour 24 is accepted here and wrapped later; any other out-of-range value counts as no
		// clock.
		if (hour >= 0 && hour <= 24 && minute >= 0 && minute < 60) {
			// 晚上12点 or 夜里12点 becomes 0:00 of the next day.
			if (period != null && hour == 12 && (period.equals("晚上") || period.equals("夜里"))) {
				// 晚上12点指当晚的午夜，即次日0点
				hour = 0;
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else if (period != null && hour < 12) {
				// 中午 shifts only hours below 6 (中午1点 gives 13, 中午11点 stays 11). 夜里 shifts from 6
				// up (夜里8点 gives 20, 夜里2点 stays 2). 凌晨 and 早上 never shift.
				if (period.equals("中午") && hour < 6) {
					hour += 12;
				} else if (period.equals("下午") || period.equals("傍晚") || period.equals("晚上")
						|| (period.equals("夜里") && hour >= 6)) {
					hour += 12;
				}
			}
			hasClock = true;
		} else {
			hour = -1;
		}

		if (!hasDay && !hasClock) {
			return result;
		}
		if (hasClock) {
			// % 24 turns hour 24 into 0.
			c.set(Calendar.HOUR_OF_DAY, hour % 24);
			c.set(Calendar.MINUTE, minute);
			// 只说了钟点且已经过去：没说上下午的先看下午，再过去就是明天
			if (!hasDay && period == null && hour < 12 && c.getTimeInMillis() < now) {
				c.add(Calendar.HOUR_OF_DAY, 12);
			}
			if (!hasDay && c.getTimeInMillis() < now) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			// 只说了哪天：按时段取整点，默认上午9点
			int h = 9;
			// 中午 gives 12, 下午 14, 傍晚 18, 晚上 or 夜里 20; anything else, 早上 included, keeps 9.
			if ("中午".equals(period)) {
				h = 12;
			} else if ("下午".equals(period)) {
				h = 14;
			} else if ("傍晚".equals(period)) {
				h = 18;
			} else if ("晚上".equals(period) || "夜里".equals(period)) {
				h = 20;
			}
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, 0);
		}

		// Cutting can leave separators or a leading 的 at the edges: "明天的会" leaves "的会", which
		// becomes "会".
		rest = stripPunctuation(rest);
		result.put("rc", RC_Understood);
		// When nothing is left after the cuts, the title keeps the full text.
		if (!TextUtils.isEmpty(rest)) {
			result.put("title", rest);
		}
		result.put("starttime", Long.valueOf(c.getTimeInMillis()));
		// The end is always one hour after the start.
		result.put("endtime", Long.valueOf(c.getTimeInMillis() + 60 * 60 * 1000L));
		return result;
	}

	private static String cut(String s, Matcher m) {
		// Removes the matched range from s; m must have been matched against s itself.
		return s.substring(0, m.start()) + s.substring(m.end());
	}

	private static String stripPunctuation(String s) {
		// The leading class also drops 的; the trailing class drops only whitespace and
		// punctuation.
		return s.replaceAll("^[\\s，,。.！!？?、的]+|[\\s，,。.！!？?、]+$", "");
	}

	/**
	 * "3", "十", "十五", "二十三", "两" and the like, up to 99.
	 */
	private static int toNumber(String s) {
		// Arabic digits are parsed directly, so "15" gives 15.
		if (s.matches("\\d+")) {
			return Integer.parseInt(s);
		}
		String digits = "零一二三四五六七八九";
		s = s.replace('两', '二').replace('〇', '零');
		int ten = s.indexOf('十');
		if (ten < 0) {
			int v = 0;
			for (int i = 0; i < s.length(); i++) {
				// Without 十, the characters are read digit by digit: "二三" gives 23, "〇五" gives 5,
				// and an unknown character counts as 0.
				v = v * 10 + Math.max(digits.indexOf(s.charAt(i)), 0);
			}
			return v;
		}
		// A leading 十 counts as one ten: "十五" gives 15, "二十" gives 20 (nothing follows 十), "二十三"
		// gives 23.
		int high = ten == 0 ? 1 : Math.max(digits.indexOf(s.charAt(0)), 0);
		int low = ten == s.length() - 1 ? 0 : Math.max(digits.indexOf(s.charAt(ten + 1)), 0);
		return high * 10 + low;
	}
}
