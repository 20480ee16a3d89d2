/*
 * Shows one message, taken from a string resource, in its own fragment. setMessage works only
 * after onCreateView has bound the TextView; before that, promptedMessage is null.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;

public class PromptedMessage extends WifiDasFragment {
	
	TextView promptedMessage;
	
	public PromptedMessage() {
		super();
	}
	
	public PromptedMessage(View inView) {
		super(inView);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.prompted_message, container, false);
		promptedMessage = (TextView) view.findViewById(R.id.promptedMessage);
		return view;
	}
	
	public void setMessage(int stringID) {
		promptedMessage.setText(stringID);
	}

}
