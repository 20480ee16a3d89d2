/*
 * Fragment that shows the target_menu layout, inflated without attaching it to the container; both
 * constructors pass straight to WifiDasFragment, one carrying a menu tab view.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fujitsu.wifihdd.R;

public class TargetMenu extends WifiDasFragment {
		public TargetMenu() {
			super();
		}

		public TargetMenu(View menuTabView) {
			super(menuTabView);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.target_menu, container, false);
		}
	}
