/*
 * Shows two swipeable pages, a TopicRecommentFragment and a UserRecommentFragment, in a ViewPager
 * under two TextView tabs. Tabs and pager stay in step both ways: tapping a tab sets the pager's
 * current item, and every page change, by swipe or tap, calls selectTab to restyle the tabs.
 */
package com.norvozo.high.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvozo.high.R;

/**
 * 首页再次点击时显示的两页可滑动标签：话题专辑(TopicRecommentFragment)与推荐用户(UserRecommentFragment)。
 */
public class ActionTabWithSlippingFragment extends Fragment {

	private ViewPager viewPager;
	private TextView[] tabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_action_tab_slipping, container, false);
		tabs = new TextView[] { (TextView) mView.findViewById(R.id.tab_slipping_topic),
				(TextView) mView.findViewById(R.id.tab_slipping_user) };
		viewPager = (ViewPager) mView.findViewById(R.id.tab_slipping_pager);

		final Fragment[] pages = new Fragment[] { new TopicRecommentFragment(), new UserRecommentFragment() };
		// Uses the child fragment manager, since the pages live inside this fragment.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int i = 0; i < tabs.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own index.
			final int position = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
		}
		// Adding the listener reports no initial page, so tab 0 is styled by hand.
		selectTab(0);
		return mView;
	}

	/**
	 * Restyles every tab; for example, position 1 leaves tab 0 unselected in the normal colour and
	 * makes tab 1 selected in the selected colour.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
			tabs[i].setTextColor(getResources().getColor(
					i == position ? R.color.recomment_title_color_selected : R.color.recomment_title_color_normal));
		}
	}
}
