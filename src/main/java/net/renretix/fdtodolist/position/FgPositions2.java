/*
 * Lists a space's places through the CateListFg base, newest first, each row showing the name and
 * a location line built from its city and district. The base class supplies spaceId and listData
 * and receives query results through showRows. This class adds the model, the order, the adapter,
 * and the intents for adding a place and for opening its detail.
 */
package net.renretix.fdtodolist.position;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.model.MPosition;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcPositionDetail;
import net.renretix.fdtodolist.activity.AcPositionEdit;
import net.renretix.fdtodolist.cates.CateListFg;

/**
 * 地点列表：空间里的地点，新的在前
 */
public class FgPositions2 extends CateListFg {

	public FgPositions2() {
		super(R.layout.ez_fg_positions, "PositionsList", R.string.tip_position_list_empty_main, R.string.tip_position_list_empty_sub);
	}

	public static FgPositions2 newInstance(Bundle data) {
		FgPositions2 f = new FgPositions2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	protected BaseModel newModel() {
		return new MPosition(spaceId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				// Results are handed to the base class, which fills listData for the adapter.
				showRows(rsList);
			}
		};
	}

	@Override
	protected String order() {
		return "created_at desc";
	}

	@Override
	protected SimpleAdapter newAdapter() {
		return new SimpleAdapter(getActivity(), listData, R.layout.ez_at_positions, new String[] { "name" }, new int[] { R.id.name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base SimpleAdapter binds the name; only the location line is set here.
				View v = super.getView(position, convertView, parent);
				// City and district as AcPositionEdit's reverse geocode stored them.
				Map<String, String> item = listData.get(position);
				// City and district are joined with no separator and a missing one is skipped:
				// city "A" and district "B" give "AB", and a row with neither gets empty text,
				// which also clears a recycled row.
				StringBuilder sb = new StringBuilder();
				if (item.get("city") != null) {
					sb.append(item.get("city"));
				}
				if (item.get("district") != null) {
					sb.append(item.get("district"));
				}
				((TextView) v.findViewById(R.id.tv_content)).setText(sb.toString());
				return v;
			}
		};
	}

	/**
	 * 点击添加按钮：在这个空间添加地点
	 */
	@Override
	protected Intent addIntent() {
		Intent i = new Intent(getActivity(), AcPositionEdit.class);
		// The space id goes as a string here, unlike the int that the notes list passes.
		i.putExtra("team_id", spaceId);
		return i;
	}

	/**
	 * 点击某个地点：地点详情
	 */
	@Override
	protected Intent rowIntent(Map<String, String> row) {
		Intent i = new Intent(getActivity(), AcPositionDetail.class);
		// The detail screen gets only the place's uid.
		i.putExtra("uid", row.get("uid"));
		return i;
	}

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_position;
	}
}
