/*
 * Returns a bare View with no layout or content, so the page draws nothing of its own.
 */
package com.norvozo.high.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 占据首页第二个标签位置的空页面；该标签实际打开 AddTopicActivity，本页面不会显示。
 */
public class AddTopicFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
