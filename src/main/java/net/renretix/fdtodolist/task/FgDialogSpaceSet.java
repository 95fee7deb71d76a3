/*
 * Lets the user pick one space from the user's space list and reports a change when the dialog
 * closes. newInstance stores the current space id, and initView builds an AdapterSpaceChooser over
 * DUserInfo's space list with that id marked. A row click records the row's "id" in the adapter
 * and dismisses. onDismiss then compares the adapter's selection with the starting id and calls
 * the activity's listener only when they differ.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterSpaceChooser;
import net.renretix.fdtodolist.widget.CWButtonBar;

public class FgDialogSpaceSet extends DialogFragment {
	private static final String Key_CurSpace = "curspace";
	
	private String curSpaceId;
	private AdapterSpaceChooser adapter;
	private FgDialogSpaceSetChangeListener spaceChangedListener;
	
	public static FgDialogSpaceSet newInstance(String curSpaceId){
		FgDialogSpaceSet fg = new FgDialogSpaceSet();
		Bundle b = new Bundle();
		b.putString(Key_CurSpace, curSpaceId);
		fg.setArguments(b);
		
		return fg;
	}
	
	public interface FgDialogSpaceSetChangeListener{
		public void spaceSetChanged(String newSpaceId);
	}
	
	/**
	 * Defaults only; initView replaces curSpaceId with the argument value.
	 */
	public FgDialogSpaceSet(){
		curSpaceId = "";
		spaceChangedListener = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ez_dfg_space_set, container);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initView(view);
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			spaceChangedListener = (FgDialogSpaceSetChangeListener)activity;
		}catch(Exception e){
			spaceChangedListener = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(spaceChangedListener != null){
			// The change is reported here, not in the click handlers, so closing by the footer
			// button or by a row both go through one check; if the selection still equals the
			// starting id, nothing is sent.
			if( ! adapter.getCurSelectedSpace().equals(curSpaceId) ){
				spaceChangedListener.spaceSetChanged(adapter.getCurSelectedSpace());
			}
		}
		super.onDismiss(dialog);
	}

	private void initView(View v){
		curSpaceId = getArguments().getString(Key_CurSpace);
		
		CWButtonBar footBar = (CWButtonBar)v.findViewById(R.id.foot);
		// Only one footer button is enabled, and its handler simply dismisses, which leaves the
		// selection as it was unless a row was clicked.
		footBar.setTopLine()
			.showButton(true, false)
			.setButtonLabel(R.string.cancel, R.string.ok)
			.setOnButtonClickListener(onFootBarClick);
		
		ListView list = (ListView)v.findViewById(R.id.list);
		adapter = new AdapterSpaceChooser(getActivity(), R.layout.ez_at_space_chooser, DUserInfo.getInstance().getSpaceList(), curSpaceId);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onItemClick);
	}
	
	private OnClickListener onFootBarClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private OnItemClickListener onItemClick = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((LinearLayout)view.findViewById(R.id.ez_at_chooser_lc_checker)).setSelected(true);
			// Each list item is a map whose "id" entry is the space id; storing it in the adapter
			// before dismiss is what lets onDismiss see the new choice.
			adapter.setSelectedSpace((String)((Map<String, Object>)adapter.getItem(position)).get("id"));
			dismiss();
		}
	};

	
}
