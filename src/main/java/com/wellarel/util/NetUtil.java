/*
 * Moves files and small requests between this device and a Wi-Fi device over HTTP. Every GET goes
 * through doRequest, which applies the given parameters to the client, runs the request and
 * returns a buffered body stream only for status 200, otherwise null. Each GET caller creates its
 * own DefaultHttpClient and shuts its connection manager down in finally. uploadFile instead
 * streams a hand-built multipart POST through HttpURLConnection. Both transfers write running byte
 * counts into item.Progress and can be cut short through the shared stopTransmission flag; after
 * an exception, discard closes the open stream and deletes a partly written file.
 */
package com.wellarel.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.WifiDasApp;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtil {

	/**
	 * Checked once per chunk by downloadFile and uploadFile. The loop that sees it resets it to
	 * false, so setting it cancels only one transfer. Volatile, as another thread sets it.
	 */
	public static volatile boolean stopTransmission = false;

	/**
	 * replaceFirst treats Env.WiFi_RootPath as a regex and removes only its first match.
	 * Uri.encode escapes the rest, slashes included, so encoded slashes are turned back into "/"
	 * to keep the path segments; for example "/a b/c" becomes "%2Fa%20b%2Fc" and then "/a%20b/c",
	 * which is appended to Env.WiFi_PlayRoot.
	 */
	public static String convertWiFiPlayPath(String url) {
		String path = Uri.encode(url.replaceFirst(Env.WiFi_RootPath, ""));
		String effectivePath = path.replace("%2F", "/").replace("%2f", "/");
		return Env.WiFi_PlayRoot + effectivePath;
	}

	/**
	 * Copies the response body to savePath in 32 KB reads and returns true when the stream ends.
	 * FileOutputStream truncates any existing file at savePath. On any exception the error is
	 * logged, the partial file is deleted and false is returned.
	 */
	public static boolean doDownloadURL(String urlText, String savePath,
			boolean existOverwrite) {
		DefaultHttpClient client = new DefaultHttpClient();
		FileOutputStream fos = null;
		try {
			InputStream is = doRequest(client, urlText);

			fos = new FileOutputStream(savePath);
			byte[] buffer = new byte[32 * 1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			WifiDasApp.printStackTrace(e);
			discard(fos, savePath);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * At most maxLength reads of up to 1024 bytes each, so maxLength 4 stores at most 4096 bytes.
	 * Stopping at the limit still returns true.
	 */
	public static boolean doDownloadURL(String urlText, String savePath,
			boolean existOverwrite, int maxLength) {
		DefaultHttpClient client = new DefaultHttpClient();
		FileOutputStream fos = null;
		try {
			InputStream is = doRequest(client, urlText);

			fos = new FileOutputStream(savePath);
			byte[] buffer = new byte[1024];
			int i = 0;
			int j;
			// maxLength limits the number of buffer reads, not bytes
			while ((i < maxLength) && (j = is.read(buffer)) != -1) {
				fos.write(buffer, 0, j);
				i++;
			}
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			WifiDasApp.e(e.toString());
			discard(fos, savePath);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}

	public static InputStream doRequest(HttpClient client, String urlText)
			throws ClientProtocolException, IOException, URISyntaxException {
		HttpParams params = new BasicHttpParams();
		return doRequest(client, urlText, params);
	}

	/**
	 * timeout is in milliseconds and is used for both the connect and the socket read timeout;
	 * setDatetime passes 2000.
	 */
	public static InputStream doRequest(HttpClient client, String urlText, int timeout)
			throws ClientProtocolException, IOException, URISyntaxException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		return doRequest(client, urlText, params);
	}

	/**
	 * client must be a DefaultHttpClient, or the cast throws ClassCastException. setParams
	 * replaces the client's parameters, so the two-argument overload clears any timeouts set
	 * earlier. The returned stream is only usable until the caller shuts the connection manager
	 * down.
	 */
	public static InputStream doRequest(HttpClient client, String urlText,
			HttpParams params) throws ClientProtocolException, IOException,
			URISyntaxException {
		if (urlText.indexOf("modelcheck") == -1) {
			WifiDasApp.v("doRequest:" + urlText);
		}

		URI uri = new URI(urlText);
		((DefaultHttpClient) client).setParams(params);
		HttpResponse res = client.execute(new HttpGet(uri));
		if (res.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = res.getEntity();
			return new BufferedInputStream(entity.getContent(), 8192);
		}
		return null;
	}

	/**
	 * WiFi Albumからファイルダウンロード
	 */
	public static boolean downloadFile(QueueListItem item) {
		DefaultHttpClient client = new DefaultHttpClient();
		FileOutputStream fos = null;
		try {
			DecimalFormat numFormat = new DecimalFormat("#############");
			DecimalFormat perFormat = new DecimalFormat("#0.00");
			String fileSize = numFormat.format(item.Size);

			// Start
			WifiDasApp.d("downloadFile: " + item.Name + " --> Start(Size:"
					+ fileSize + ")");

			String newUrlText = URLEncoder.encode(item.SourcePath).replace("+",
					"%20").replace("%2F", "/").replace("%3A", ":");

			WifiDasApp.d("upload new Name: " + newUrlText);

			InputStream is = doRequest(client, newUrlText);
			fos = new FileOutputStream(item.TargetPath);

			double downloadSize = 0;

			int len;
			byte buf[] = new byte[32 * 1024];
			while ((len = is.read(buf)) != -1) {
				// The flag is checked after a read but before the write, so the chunk just read is
				// dropped. The size check below then fails, and a cancelled download is deleted
				// and reported as false.
				if(stopTransmission){
					stopTransmission = false;
					break;
				}

				fos.write(buf, 0, len);

				downloadSize += len;
				// Cumulative byte count. The logged percentage is downloadSize / item.Size * 100,
				// so 8192 of 32768 shows 25.00.
				item.Progress = downloadSize;
				WifiDasApp.d("downloadFile: " + numFormat.format(downloadSize)
						+ " / " + fileSize
						+ " ( "
						+ perFormat.format(downloadSize / item.Size * 100)
						+ "% )");
			}

			fos.flush();
			fos.close();

			// Check file size
			File f = new File(item.TargetPath);
			// Success requires the file on disk to hold exactly item.Size bytes. A short, long or
			// cancelled download is deleted.
			if (item.Size != f.length()) {
				// Check error size
				f.delete();
				WifiDasApp.d("downloadFile: " + item.Name + " --> Fail(Size:"
						+ f.length() + ")");
				return false;
			} else {
				// Check finish size
				WifiDasApp.d("downloadFile: " + item.Name
						+ " --> Finish(Size:" + f.length() + ")");
			}

			return true;
		} catch (Exception e) {
			WifiDasApp.e(e.toString());
			discard(fos, item.TargetPath);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * WiFi Albumへファイルアップロード
	 */
	public static boolean uploadFile(QueueListItem item) {
		HttpURLConnection httpUrlConnection = null;
		FileInputStream fis = null;
		try {

			// ファイルサイズをフォーマットする
			DecimalFormat numFormat = new DecimalFormat("#############");
			DecimalFormat perFormat = new DecimalFormat("#0.00");
			String fileSize = numFormat.format(item.Size);

			// Start
			WifiDasApp.d("uploadFile: " + item.Name + " --> Start(Size:"
					+ fileSize + ")");

			// Same encoding as the download, except that colons stay as "%3A".
			String newUrlText = URLEncoder.encode(item.TargetPath).replace("+",
					"%20").replace("%2F", "/");

			WifiDasApp.d("upload new Name: " + newUrlText);

			URL url = new URL(
					Env.WiFi_UploadUrl);

			WifiDasApp
					.d("upload url: " + Env.WiFi_UploadUrl);

			final String CRLF = "\r\n";
			final String BOUNDARY = "*****";

			StringBuffer reqHeader = new StringBuffer();

			// Header: a boundary line, a Content-Disposition naming the field "filename" with the
			// encoded target path, a second Content-Disposition carrying the file size, and then
			// the blank line after which the raw file bytes follow.
			reqHeader.append("--" + BOUNDARY + CRLF);
			reqHeader.append("Content-Disposition: form-data; "
					+ "name=\"filename\";" + "filename=\"" + newUrlText + "\"" + CRLF);
			reqHeader.append("Content-Disposition: " + "filesize=\"" + fileSize
					+ "\"" + CRLF);
			reqHeader.append(CRLF);

			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);

			// The body length is the file size plus the header length. writeBytes writes one byte
			// per char, so the header's char count equals its byte count. This total must match
			// the bytes actually written in fixed-length streaming mode. Totals above 2^31-1 are
			// rejected below because setFixedLengthStreamingMode takes an int.
			double dataLength = item.Size + reqHeader.length();

			// 2GB以上のファイルの場合の対応
			if (dataLength > (Math.pow(2, 31) - 1))
				return false;

			// setFixedLengthStreamingModeを使うためcastする。
			httpUrlConnection.setFixedLengthStreamingMode((int) dataLength);

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Content-Type",
					"multipart/form-data;" + "boundary=" + BOUNDARY);
			httpUrlConnection.setRequestProperty("Content-Length",numFormat.format(dataLength));

			WifiDasApp.d("ready to connect.");
			httpUrlConnection.connect();
			WifiDasApp.d("connected.");

			DataOutputStream request = new DataOutputStream(
					httpUrlConnection.getOutputStream());

			request.writeBytes(reqHeader.toString());
			
			// 送信ファイルを読み出し初期化
			fis = new FileInputStream(item.SourcePath);
			byte buf[] = new byte[32 * 1024];
			int len;
			float uploadSize = 0;
			boolean completed = true;

			while ((len = fis.read(buf)) != -1) {
				// A cancel breaks out with completed set to false, so the method returns false
				// even if the response is read without error.
				if(stopTransmission){
					stopTransmission = false;
					completed = false;
					break;
				}

				request.write(buf, 0, len);

				uploadSize += len;
				item.Progress = uploadSize;
				WifiDasApp.d("uploadFile: "
						+ numFormat.format(uploadSize)
						+ " / "
						+ fileSize
						+ " ( "
						+ perFormat.format(uploadSize
								/ item.Size * 100) + "% )");
			}

			fis.close();
			request.flush();

			/*
			 * データ送信完了
			 */

			WifiDasApp.d("uploadFile: before getInputStream");
			// Waits 500 ms, then reads the response, which is what completes the exchange. An
			// error status from the server makes getInputStream throw, and the catch below handles
			// it.
			Thread.sleep(500);
			httpUrlConnection.getInputStream();
			WifiDasApp.d("uploadFile: after getInputStream");

			request.close();

			// Finish
			WifiDasApp.d("uploadFile: " + item.Name + " --> Finish(Size:"
					+ fileSize + ")");

			return completed;

		} catch (final Exception e) {
			WifiDasApp.printStackTrace("Upload Fail.", e);
			// Only the source file is closed; passing a null path means nothing is deleted.
			discard(fis, null);
		} finally {
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		return false;
	}


	/** Closes a stream that an exception left open; the partly written file at path, if any, is deleted. */
	private static void discard(Closeable stream, String path) {
		// A null stream means the failure came before the file was opened. Any existing file at
		// path is therefore left untouched.
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
		}
		if (path != null)
			new File(path).delete();
	}

	public static boolean isWifiDasUrl(String path) {
		return (path.indexOf("http://") >= 0);
	}

	/**
	 * Fire-and-forget GET of urls[0] on a background thread. The body is never read and errors are
	 * only logged.
	 */
	public static class HttpGet_Async extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			String urlStr = urls[0];
			DefaultHttpClient client = new DefaultHttpClient();

			try {

				WifiDasApp.d("Start to HttpGet_Async");

				doRequest(client, urlStr);

			} catch (Exception e) {
				WifiDasApp.e("HttpGet_Async-Error");
				WifiDasApp.printStackTrace(e);
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	/**
	 * WiFi端末のバージョン情報を取得します。
	 */
	public static String getFirmwareVersion() {
		// Without a device connection no request is made. Otherwise the response body is returned
		// as a string.
		if (!WifiDasConnectionManager.instance().isConnect())
			return null;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			InputStream is = doRequest(client,
					Env.WiFi_FirmwareVersion);
			return StringUtil.valueOf(is);
		} catch (Exception e) {
			WifiDasApp.printStackTrace("Get Firmware Version Fail.", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * WiFi端末の時間を同期します。
	 */
	public static boolean setDatetime() {
		// Local time written as month, day, hour, minute and four-digit year with no separators.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy");
		String currentDatetime = sdf.format(new Date());
		TimeZone mTz = TimeZone.getDefault();
		// The raw offset ignores daylight saving, and integer division truncates toward zero, so
		// +5:30 gives 5 and -3:30 gives -3.
		int gmt_hour = mTz.getRawOffset() / 3600 / 1000;
		WifiDasApp.d("currentDatetime(MMddHHmmyyyy)=" + currentDatetime + " "
				+ gmt_hour);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// The query is Env.WiFi_SetDatetime, then the time string, "&TimeZ&" and the hour
			// offset, sent with 2000 ms connect and read timeouts.
			InputStream is = doRequest(client,
					Env.WiFi_SetDatetime
							+ currentDatetime + "&TimeZ&" + gmt_hour, 2000);
			String bRet = StringUtil.valueOf(is);
			WifiDasApp.d("set time filish==>" + bRet);
			// Any non-empty reply counts as success.
			if (!"".equals(bRet)) {
				return true;
			}
		} catch (Exception e) {
			WifiDasApp.printStackTrace(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}
}
