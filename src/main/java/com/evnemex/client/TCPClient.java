/*
 * Keeps one shared TCP connection. connect opens a socket to the given server, broadcasts
 * MainActivity.tcpConnect with "isConnect" true and starts a TCPReceive thread on that socket;
 * send writes text to the socket, and disconnect closes it and broadcasts false. Both send and
 * disconnect use the socket field, so connect must have succeeded first.
 */
package com.evnemex.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPClient {
	private static TCPClient tcpClient;
	private static String TAG = "UDPClient";
	private static Context mContext;
	// 标识socket
	private Socket socket;
	// 服务端的IP地址
	private String m_serverIP;
	// 服务端监听的端口
	private int m_serverPort;

	private TCPClient() {

	}

	/**
	 * Stores the context from the first call; later callers get the same instance, and their
	 * context is not stored.
	 */
	public static TCPClient getInstance(Context context) {
		if (tcpClient == null) {
			Log.i(TAG, "初始化");
			tcpClient = new TCPClient();
			mContext = context;
		}
		return tcpClient;
	}

	// 将TCP的配置传入这个类中
	public void connect(String serverIp, int serverPort) {
		Log.i(TAG, "开始连接");
		m_serverIP = serverIp;
		m_serverPort = serverPort;
		try {
			// 初始化TCP的socket，传入Server的IP地址和监听的端口
			socket = new Socket(m_serverIP, m_serverPort);
			
			Intent intent = new Intent();
			intent.setAction(MainActivity.tcpConnect);
			intent.putExtra("isConnect", true);
			mContext.sendBroadcast(intent);
			
			// 连接成功后开始处理接收数据
			TCPReceive tcpReceive = new TCPReceive(mContext, socket);
			tcpReceive.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(String sendContent) {
		try {
			Log.i(TAG, "开始发送");
			// 通过socket类处理发送数据的方法
			OutputStream out = socket.getOutputStream();
			// 通过打印流将发送内容打印出来
			PrintWriter output = new PrintWriter(out, true);
			output.print(sendContent);
			output.flush();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		Log.i(TAG, "开始断开");
		try {
			socket.close();
			Intent intent = new Intent();
			intent.setAction(MainActivity.tcpConnect);
			// The false broadcast is sent only if close did not throw.
			intent.putExtra("isConnect", false);
			mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
