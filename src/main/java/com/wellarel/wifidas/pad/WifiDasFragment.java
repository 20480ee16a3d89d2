/*
 * Base fragment that holds a parent container view and a context. show, hide and the visibility
 * checks act on that container rather than on the fragment, and getContext prefers the stored
 * context over the host's.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class WifiDasFragment extends Fragment {
	protected Context context;
	private View parentView;

	public WifiDasFragment() {
		super();
	}

	/**
	 * Right after construction the fragment is not attached, so getActivity() is null and the
	 * context comes from the view.
	 */
	public WifiDasFragment(View view) {
		parentView = view;
		if( getActivity() != null )
			context = getActivity().getApplicationContext();
		else
			context = view.getContext();
	}

	/**
	 * The host's context when the no-arg constructor was used (as the system does when it
	 * recreates the fragment).
	 */
	@Override
	public Context getContext() {
		return context != null ? context : super.getContext();
	}

	/**
	 * Requires the View constructor, since the no-arg constructor leaves parentView null.
	 */
	public int getParentViewId() {
		return this.parentView.getId();
	}

	public void hide() {
		parentView.setVisibility(View.GONE);
	}

	public boolean isHide(){
		return parentView.getVisibility() == View.GONE;
	}

	public boolean isShow() {
		return parentView.getVisibility() == View.VISIBLE;
	}

	public void show() {
		parentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears background drawable callbacks depth first, then removes each group's children after
	 * visiting them.
	 */
	protected void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}	
}
