/*
 * Sends folder creation and file deletion to the Wi-Fi drive as HTTP requests, each URL being a
 * command prefix from Env plus the encoded absolute path. Each call uses a new HttpClient and
 * shuts it down afterwards. Failures are only logged, so callers never see an exception. check and
 * rename do nothing for this source.
 */
package com.wellarel.manager;

import com.wellarel.util.NetUtil;
import com.wellarel.util.StringUtil;
import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class WifiFileManager extends CommonFileManager{
	private static WifiFileManager instance;
	public static WifiFileManager instance(){
		if(null == instance){
			instance = new WifiFileManager();
		}
		return instance;
	}
	private WifiFileManager(){
		// nothing
	}

	@Override
	public void check(String parent, String files) {
	}
	@Override
	public void create(String parent, String name) {
		HttpClient httpClient = new DefaultHttpClient();
		try{
			File f = new File(parent);
			File newFile = new File(f, name);
			// getAbsolutePath resolves a relative parent against the process's working directory.
			String path = newFile.getAbsolutePath();

			StringBuilder urlBuf=new StringBuilder();
			urlBuf.append(Env.WiFi_CreateFolder) ;
			// URLEncoder turns spaces into "+", which become %20, and encoded slashes are put back
			// so the path keeps its separators. For example, "/a b/c" becomes "/a%20b/c".
			urlBuf.append(URLEncoder.encode(path).replace("+", "%20").replace("%2F", "/"));

			// The reply is only logged; its content is not checked.
			String response = StringUtil.valueOf( NetUtil.doRequest(httpClient,urlBuf.toString()));
			WifiDasApp.d(response);
		}catch(Exception ex){
			WifiDasApp.printStackTrace("Wifi Create Folder Fail.",ex);
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}
	@Override
	public void delete(String parent, String name) {
		HttpClient httpClient = new DefaultHttpClient();
		try{
			File f = new File(parent);
			File newFile = new File(f, name);
			String path = newFile.getAbsolutePath();
			// Uses the same path encoding as create.
			String urlStr = Env.WiFi_DeleteFile+URLEncoder.encode(path).replace("+", "%20").replace("%2F", "/");
			String response = StringUtil.valueOf( NetUtil.doRequest(httpClient,urlStr) );
			WifiDasApp.d(response);
		}catch(Exception ex){
			WifiDasApp.printStackTrace("Wifi Delete File Fail.",ex);
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void rename(String parent, String oldFile, String name) {
	}

}
