/*
 * Pager adapter over a fixed list of prebuilt page views. Each view is attached to the pager when
 * its page is instantiated and removed when the page is destroyed. Titles come from a three-entry
 * array, and any position past it gets an empty title.
 */
package net.renretix.fdtodolist.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * AcStat的统计页：按顺序为今日、本周、本月，标题给PagerSlidingTabStrip显示。
 */
public class AdapterStat extends PagerAdapter {
	private static final String[] Titles = { "今日", "本周", "本月" };

	private List<View> views;

	public AdapterStat(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is its own key, because instantiateItem returns the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		// AcStat每次数据更新都换一个新的adapter，页面可能还挂在上一次的位置上
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position < Titles.length ? Titles[position] : "";
	}
}
