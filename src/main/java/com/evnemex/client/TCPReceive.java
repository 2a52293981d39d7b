/*
 * Thread that reads newline-terminated text lines from an already connected socket and logs each
 * one, stopping when the server closes the stream or a read fails.
 */
package com.evnemex.client;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class TCPReceive extends Thread {
	private Context mContext;
	private Socket mSocket = null;
	private String TAG = "TCPReceive";

	public TCPReceive(Context context, Socket socket) {
		this.mContext = context;
		this.mSocket = socket;
	}

	@Override
	public void run() {
		Log.i(TAG, "开始接收数据");
		// 同一个 reader 读到底：它预读的行不丢
		BufferedReader br = null;
		while (true) {
			try {
				// The reader is built on the first pass and then reused, so an IOException from
				// getInputStream lands in the same handler as a failed read.
				if (br == null)
					br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
				String rec = br.readLine();
				// 连接已被服务器关闭
				if (rec == null) {
					break;
				}
				Log.i("Tcp Demo", "message From Server:" + rec);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
