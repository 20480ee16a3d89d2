/*
 * Fragment that inflates the main menu layout and keeps its menu button so that callers can reach
 * it.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fujitsu.wifihdd.R;

public class MainMenu extends WifiDasFragment {

    private Button buttonMenu;

    public MainMenu() {

    }

    public MainMenu(View fragView) {
	super(fragView);
    }

    /**
     * Returns null until onCreateView has inflated the layout.
     */
    public Button getMenuButton() {
	return buttonMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View root = inflater.inflate(R.layout.main_menu, container, false);
	buttonMenu = (Button) root.findViewById(R.id.btn_Menu);
	return root;
    }

}
