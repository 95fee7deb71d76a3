package net.renretix.fdtodolist.widget;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltedor.ggg.R;

/**
 * Static helpers that replace every child of the given container with an empty-state layout and
 * return that same container.
 */
public class CWEmptyView {
	
	/**
	 * Sentinel for "no resource". An id equal to it skips the lookup and leaves that text or icon
	 * null, which hides it.
	 */
	public static final int EmptyRes = -1;
	
	/**
	 * 创建简单的空view
	 * @param base	父view（将被覆盖）
	 * @param mainTipRes	主tip（传EmptyRes则不显示）
	 * @param subTipRes		副tip
	 * @return
	 */
	public static ViewGroup buildSimpleEmptyView(ViewGroup base,int mainTipRes,int subTipRes){
		// A null string means the text view is hidden, so the sentinel maps straight to null.
		String mainTipStr=null;
		String subTipStr=null;
		
		if(mainTipRes!=EmptyRes) mainTipStr=base.getContext().getString(mainTipRes);
		if(subTipRes!=EmptyRes) subTipStr=base.getContext().getString(subTipRes);
		
		return buildSimpleEmptyView(base, mainTipStr, subTipStr);
	}
	
	/**
	 * 创建简单的空view
	 * @param base	父view（将被覆盖）
	 * @param mainTipStr	主tip（传null则不显示）
	 * @param subTipStr		副tip
	 * @return
	 */
	public static ViewGroup buildSimpleEmptyView(ViewGroup base,String mainTipStr,String subTipStr){
		// Clearing first keeps repeated calls from stacking layouts. Any earlier children of base
		// are discarded, so the ids found below can only come from this layout.
		base.removeAllViews();
		
		/** 填充view **/
		LayoutInflater.from(base.getContext()).inflate(R.layout.ez_cw_empty_view_simple,base);	//给base填充一个子view！
		/** 格式view **/
		TextView tvMainTip=(TextView)base.findViewById(R.id.tv_maintip);
		TextView tvSubTip=(TextView)base.findViewById(R.id.tv_subtip);
		
		/** ---格式text--- **/
		if(!TextUtils.isEmpty(mainTipStr)){
			tvMainTip.setVisibility(View.VISIBLE);
			tvMainTip.setText(mainTipStr);
		}else tvMainTip.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(subTipStr)){
			tvSubTip.setVisibility(View.VISIBLE);
			tvSubTip.setText(subTipStr);
		}else tvSubTip.setVisibility(View.GONE);
		
		return base;
	}
	
	/**
	 * 创建复合的空view(单操作)
	 * @param base	父view（将被覆盖）
	 * @param mainTipRes	主tip（传EmptyRes则不显示）
	 * @param subTipRes		副tip
	 * @param opIconRes		操作图标（传EmptyRes则不显示）
	 * @param opTipRes		操作副tip
	 * @param onOpClicklistener		操作响应器
	 * @return
	 */
	public static ViewGroup buildCombinedEmptyViewSingleOp(ViewGroup base,int mainTipRes,int subTipRes,int opIconRes,int opTipRes,View.OnClickListener onOpClicklistener){
		// Passing EmptyRes for both op2 values hides the second group, which also hides the
		// divider and centres the first group.
		return buildCombinedEmptyView(base, mainTipRes, subTipRes, opIconRes, opTipRes,EmptyRes,EmptyRes, onOpClicklistener);
	}
	
	/**
	 * 创建复合的空view(单操作)
	 * @param base	父view（将被覆盖）
	 * @param mainTipStr	主tip（传null则不显示）
	 * @param subTipStr		副tip
	 * @param opIcon		操作图标（传null则不显示）
	 * @param opTipStr		操作副tip
	 * @param onOpClicklistener		操作响应器
	 * @return
	 */
	public static ViewGroup buildCombinedEmptyViewSingleOp(ViewGroup base,String mainTipStr,String subTipStr,Drawable opIcon,String opTipStr,View.OnClickListener onOpClicklistener){
		// Passing null for both op2 values hides the second group, which also hides the divider
		// and centres the first group.
		return buildCombinedEmptyView(base, mainTipStr, subTipStr, opIcon, opTipStr,null,null, onOpClicklistener);
	}
	
	/**
	 * 创建复合的空view
	 * @param base	父view（将被覆盖）
	 * @param mainTipRes	主tip（传EmptyRes则不显示）
	 * @param subTipRes		副tip
	 * @param op1IconRes		操作图标（传EmptyRes则不显示）
	 * @param op1TipRes		操作副tip
	 * @param op2IconRes		操作图标（传EmptyRes则不显示）
	 * @param op2TipRes		操作副tip
	 * @param onOpClicklistener		操作响应器
	 * @return
	 */
	public static ViewGroup buildCombinedEmptyView(ViewGroup base,int mainTipRes,int subTipRes,int op1IconRes,int op1TipRes,int op2IconRes,int op2TipRes, View.OnClickListener onOpClicklistener){
		String mainTipStr=null;
		String subTipStr=null;
		
		if(mainTipRes!=EmptyRes) mainTipStr=base.getContext().getString(mainTipRes);
		if(subTipRes!=EmptyRes) subTipStr=base.getContext().getString(subTipRes);
		
		Drawable op1Icon=null;
		String op1Tip=null;
		Drawable op2Icon=null;
		String op2Tip=null;
		if(op1IconRes!=EmptyRes) op1Icon=base.getContext().getResources().getDrawable(op1IconRes);
		if(op1TipRes!=EmptyRes) op1Tip=base.getContext().getString(op1TipRes);
		if(op2IconRes!=EmptyRes) op2Icon=base.getContext().getResources().getDrawable(op2IconRes);
		if(op2TipRes!=EmptyRes) op2Tip=base.getContext().getString(op2TipRes);
		
		return buildCombinedEmptyView(base, mainTipStr, subTipStr, op1Icon, op1Tip, op2Icon, op2Tip, onOpClicklistener);
	}
	
	/**
	 * 创建复合的空view
	 * @param base	父view（将被覆盖）
	 * @param mainTipStr	主tip（传null则不显示）
	 * @param subTipStr		副tip
	 * @param op1Icon		操作图标（传null则不显示）
	 * @param op1Tip		操作副tip
	 * @param op2Icon		操作图标（传null则不显示）
	 * @param op2Tip		操作副tip
	 * @param onOpClicklistener		操作响应器
	 * @return
	 */
	public static ViewGroup buildCombinedEmptyView(ViewGroup base,String mainTipStr,String subTipStr,Drawable op1Icon,String op1Tip,Drawable op2Icon,String op2Tip, View.OnClickListener onOpClicklistener){
		// Clearing first keeps repeated calls from stacking layouts. Any earlier children of base
		// are discarded.
		base.removeAllViews();
		
		/** 填充view **/
		LayoutInflater.from(base.getContext()).inflate(R.layout.ez_cw_empty_view_combined,base);	//给base填充一个子view！
		/** 格式view **/
		TextView tvMainTip=(TextView)base.findViewById(R.id.tv_maintip);
		TextView tvSubTip=(TextView)base.findViewById(R.id.tv_subtip);
		
		LinearLayout lcOp1=(LinearLayout)base.findViewById(R.id.lc_op1);
		LinearLayout lcOp2=(LinearLayout)base.findViewById(R.id.lc_op2);
		
		LinearLayout lbtOp1=(LinearLayout) base.findViewById(R.id.lbt_op1);
		LinearLayout lbtOp2=(LinearLayout) base.findViewById(R.id.lbt_op2);
		
		TextView tvOp1=(TextView)base.findViewById(R.id.tv_tip_op1);
		TextView tvOp2=(TextView)base.findViewById(R.id.tv_tip_op2);
		
		ImageView ivOp1=(ImageView)base.findViewById(R.id.iv_op1);
		ImageView ivOp2=(ImageView)base.findViewById(R.id.iv_op2);
		LinearLayout lLine=(LinearLayout)base.findViewById(R.id.ll_vline);
		
		/** ---格式text--- **/
		if(!TextUtils.isEmpty(mainTipStr)){
			tvMainTip.setVisibility(View.VISIBLE);
			tvMainTip.setText(mainTipStr);
		}else tvMainTip.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(subTipStr)){
			tvSubTip.setVisibility(View.VISIBLE);
			tvSubTip.setText(subTipStr);
		}else tvSubTip.setVisibility(View.GONE);
		
		/** ---格式操作--- **/
		/**联接触发器**/
		lbtOp1.setOnClickListener(onOpClicklistener);
		lbtOp2.setOnClickListener(onOpClicklistener);
		
		/**操作1**/
		if(TextUtils.isEmpty(op1Tip)&&op1Icon==null){	/** 若副tip和图标都为空，则此整组操作无效（直接隐藏），且另一组应居中 **/
			// A group is hidden only when both its tip and its icon are absent. Either one alone
			// keeps the group shown.
			lcOp1.setVisibility(View.GONE);
			// Either group being hidden removes the divider, so the divider appears only when both
			// groups are shown.
			lLine.setVisibility(View.GONE);
			lcOp2.setGravity(Gravity.CENTER_HORIZONTAL);	//另一组居中
		}else{
			lcOp1.setVisibility(View.VISIBLE);
			
			// Within a shown group, the tip and the icon are each hidden on their own when absent.
			if(TextUtils.isEmpty(op1Tip))
				tvOp1.setVisibility(View.GONE);
			else{
				tvOp1.setVisibility(View.VISIBLE);
				tvOp1.setText(op1Tip);
			}
			if(op1Icon==null)
				ivOp1.setVisibility(View.GONE);
			else
				ivOp1.setImageDrawable(op1Icon);
		}
			
		/**操作2**/
		if(TextUtils.isEmpty(op2Tip)&&op2Icon==null){	/** 若副tip和图标都为空，则此整组操作无效（直接隐藏），且另一组应居中 **/
			// If both groups are empty, both are hidden and only the main and sub tips remain.
			lcOp2.setVisibility(View.GONE);
			lLine.setVisibility(View.GONE);
			lcOp1.setGravity(Gravity.CENTER_HORIZONTAL);	//另一组居中
		}else{
			lcOp2.setVisibility(View.VISIBLE);
			if(TextUtils.isEmpty(op2Tip))
				tvOp2.setVisibility(View.GONE);
			else{
				tvOp2.setVisibility(View.VISIBLE);
				tvOp2.setText(op2Tip);
			}
			if(op2Icon==null)
				ivOp2.setVisibility(View.GONE);
			else
				ivOp2.setImageDrawable(op2Icon);
		}
		
		return base;
	}
	
}
