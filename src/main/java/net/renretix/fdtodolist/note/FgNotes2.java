/*
 * Lists a space's notes through the CateListFg base, supplying the note model, the sort order, a
 * one-field row layout, and the AcNoteEdit intents for a new note and for an existing one.
 */
package net.renretix.fdtodolist.note;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.model.MNote;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcNoteEdit;
import net.renretix.fdtodolist.cates.CateListFg;

/**
 * 笔记列表：空间里的笔记，新的在前
 */
public class FgNotes2 extends CateListFg {

	/**
	 * Hands the list layout, a page name and the two empty-list tips to the base class.
	 */
	public FgNotes2() {
		super(R.layout.ez_fg_notes, "NotesList", R.string.tip_note_list_empty_main, R.string.tip_note_list_empty_sub);
	}

	public static FgNotes2 newInstance(Bundle data) {
		FgNotes2 f = new FgNotes2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	protected BaseModel newModel() {
		// Query results go straight to the base class's showRows.
		return new MNote(spaceId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				showRows(rsList);
			}
		};
	}

	@Override
	protected String order() {
		// AcNoteEdit gives each new note the current sequence, so the newest comes first.
		return "sequence desc";
	}

	@Override
	protected SimpleAdapter newAdapter() {
		return new SimpleAdapter(getActivity(), listData, R.layout.ez_at_notes, new String[] { "name" }, new int[] { R.id.name });
	}

	/**
	 * 点击添加按钮：新笔记记在这个空间
	 */
	@Override
	protected Intent addIntent() {
		Intent i = new Intent(getActivity(), AcNoteEdit.class);
		// AcNoteEdit reads team_id as an int; without it the note goes to the current space.
		try {
			// A space id such as "12" is passed as the int 12; a null or non-numeric id throws, is
			// caught, and the extra is left off.
			i.putExtra("team_id", Integer.parseInt(spaceId));
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * 点击某条笔记：编辑
	 */
	@Override
	protected Intent rowIntent(Map<String, String> row) {
		Intent i = new Intent(getActivity(), AcNoteEdit.class);
		// Only the note's uid is passed to AcNoteEdit.
		i.putExtra("uid", row.get("uid"));
		return i;
	}

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_memo;
	}
}
