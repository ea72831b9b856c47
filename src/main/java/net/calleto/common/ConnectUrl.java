/*
 * Sends one HTTP request on its own thread: the constructor keeps the URL and names the thread
 * after it, and run connects, opens the response stream and closes it without reading it.
 */
package net.calleto.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectUrl extends Thread {
	String m_url = "";

	public ConnectUrl(String url) {
		super(url);
		m_url = url;
		Log.d("connect" , "url:" + m_url);
	}

	public void run() {
		Log.d("connect" , "run...m_url:" + m_url);
		if (m_url.equals("") || m_url == null) {
			Log.e("connect" , "url is null");
		} else {
			try {
				URL url = new URL(m_url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();

				Log.e("connect" , "connect...");
				Log.e("connect" , "is.." + is);
				is.close();
				conn.disconnect();

			} catch (MalformedURLException e) {
				// Errors are only printed and the thread then ends, so the caller gets no success
				// or failure result.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}

}
