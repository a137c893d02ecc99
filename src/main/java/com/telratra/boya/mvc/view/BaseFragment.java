package com.telratra.boya.mvc.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/** Base of the tab fragments: onCreateView builds the view with initView, then loads it with initData. */
public abstract class BaseFragment extends Fragment {
	protected Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = initView(inflater, container);
		initData();
		return view;
	}

	public abstract View initView(LayoutInflater inflater, ViewGroup container);

	public abstract void initData();

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
