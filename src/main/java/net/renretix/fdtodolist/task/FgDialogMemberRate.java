/*
 * Lets the user rate one member with one of four fixed scores. newInstance packs the id, avatar
 * URL, name and current score into the arguments. initView shows the avatar and name, marks the
 * button for the current score and sets the click handler on all four buttons. A click selects
 * that button, turns it into a score, tells the activity through ScoreListener only if the score
 * changed, and then closes the dialog.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.ArrayList;

public class FgDialogMemberRate extends DialogFragment{

	private static final String Key_Id = "id";
	private static final String Key_Avatar = "avatar";
	private static final String Key_Name = "name";
	private static final String Key_Score = "score";
	
	private ScoreListener listener;
	private String id;
	private int score;
	private ArrayList<View> scoreBts;
	
	public static FgDialogMemberRate newInstance(String id, String avatar, String name, String score){
		FgDialogMemberRate fg = new FgDialogMemberRate();
		// The value -1 marks a score that could not be parsed; no button matches it, so none
		// starts out selected.
		int theScore = -1;
		try{
			theScore = Integer.parseInt(score);
		}catch(Exception e){
			Log.e("ICY", "e----------------");
		}
		Bundle b = new Bundle();
		b.putString(Key_Id, id);
		b.putString(Key_Avatar, avatar);
		b.putString(Key_Name, name);
		b.putInt(Key_Score, theScore);
		
		fg.setArguments(b);
		return fg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before the content view is inflated into the dialog window.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.ez_dfg_member_rate, container);
		
		initView(view);
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			listener = (ScoreListener) activity;
		}catch(Exception e){
			// A host without ScoreListener still gets a working dialog, but clicks are not
			// reported.
			listener = null;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	private void initView(View v){
		NetworkImageViewRound memberPic = (NetworkImageViewRound)v.findViewById(R.id.avatar);
		TextView tvName = (TextView)v.findViewById(R.id.name);
		
		memberPic.setDefaultImageResId(R.drawable.icon_avatar_default);
		memberPic.setErrorImageResId(R.drawable.icon_avatar_default);
		memberPic.setImageUrl( getArguments().getString(Key_Avatar), ImageCacheManager.getInstance().getImageLoader());
		tvName.setText(getArguments().getString(Key_Name));
		
		id = getArguments().getString(Key_Id);
		score = getArguments().getInt(Key_Score);
		
		scoreBts = new ArrayList<View>();
		scoreBts.add(v.findViewById(R.id.score_a));
		scoreBts.add(v.findViewById(R.id.score_b));
		scoreBts.add(v.findViewById(R.id.score_c));
		scoreBts.add(v.findViewById(R.id.score_d));
		
		// The button order follows the scores from highest to lowest: a=100, b=80, c=60, d=30. Any
		// other value selects nothing.
		if(score == 100){
			scoreBts.get(0).setSelected(true);
		}else if(score == 80){
			scoreBts.get(1).setSelected(true);
		}else if(score == 60){
			scoreBts.get(2).setSelected(true);
		}else if(score == 30){
			scoreBts.get(3).setSelected(true);
		}
		
		for(int i=0; i<scoreBts.size(); i++){
			scoreBts.get(i).setOnClickListener(onScoresClick);
		}
	}
	
	private OnClickListener onScoresClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Clears every other button, so exactly one stays selected, the one clicked.
			for(int i=0; i<scoreBts.size(); i++){
				if(scoreBts.get(i) == v){
					scoreBts.get(i).setSelected(true);
				}else{
					scoreBts.get(i).setSelected(false);
				}
			}
			// The scan reads the selection back through the same order as initView, so clicking
			// score_c gives 60.
			int newScore = -1;
			if(scoreBts.get(0).isSelected()){
				newScore = 100;
			}else if(scoreBts.get(1).isSelected()){
				newScore = 80;
			}else if(scoreBts.get(2).isSelected()){
				newScore = 60;
			}else if(scoreBts.get(3).isSelected()){
				newScore = 30;
			}
			
			// Clicking the button that was already selected (for example 80 when score is 80)
			// closes the dialog without a callback.
			if(newScore != score && listener != null){
				listener.onScore(id, newScore);
			}
			
			dismiss();
		}
	};
	
	public interface ScoreListener{
		public void onScore(String id, int score);
	}
	
}
