package com.wellarel.factory;

import com.wellarel.manager.CommonFileManager;
import com.wellarel.manager.PadFileManager;
import com.wellarel.manager.WifiFileManager;
import com.wellarel.wifidas.pad.Env;

public class FileManagerFactory {

	public static CommonFileManager getManager(){
		// A MediaSource of Pad selects the local file manager. Any other value selects the remote
		// one.
		if(Env.MediaSource == Env.MediaSource_Pad){
			return PadFileManager.instance();
		}
		return WifiFileManager.instance();
	}
}
