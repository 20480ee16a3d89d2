/*
 * Fragment that only inflates the queue_menu layout and returns it; it holds no state and adds no
 * listeners.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fujitsu.wifihdd.R;

public class QueueMenu extends WifiDasFragment {

	public QueueMenu() {
		super();
	}

	public QueueMenu(View view) {
		super(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.queue_menu, container, false);
	}

}
