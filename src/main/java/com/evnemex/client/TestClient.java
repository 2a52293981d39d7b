/*
 * Lazily created single client that opens a TCP connection through a non-blocking SocketChannel,
 * registers it with a selector for reads and hands that selector to a TestReceive thread. Connect
 * and disconnect each broadcast the connection state, and sendMsg writes to the same channel, so
 * connect must run first.
 */
package com.evnemex.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TestClient {

	private static TestClient tcpClient = null;
	private static String TAG = "TestClient";
	private static Context mContext = null;
	SocketChannel socketChannel;
	private Selector selector;

	private TestClient() {
	}

	/**
	 * The first call fixes the stored Context; later calls return the same instance and ignore
	 * their argument.
	 */
	public static TestClient getInstance(Context context) {
		if (tcpClient == null) {
			Log.i(TAG, "初始化");
			tcpClient = new TestClient();
			mContext = context;
		}
		return tcpClient;
	}

	public void connect(String HostIp, int HostListenningPort) throws IOException {
		// 向服务器发起连接
		socketChannel = SocketChannel.open(new InetSocketAddress(HostIp, HostListenningPort));
		// Non-blocking mode must be set before register, which throws IllegalBlockingModeException
		// for a blocking channel.
		socketChannel.configureBlocking(false);
		// 选择器准备
		selector = Selector.open();
		socketChannel.register(selector, SelectionKey.OP_READ);
		//广播连接状态
		Intent intent = new Intent();
		intent.setAction(MainActivity.tcpConnect);
		intent.putExtra("isConnect", true);
		mContext.sendBroadcast(intent);
		//启动接收
		new TestReceive(mContext, selector);
	}

	public void sendMsg(String message) throws IOException {
		if (socketChannel == null)
			throw new IOException("not connected");
		// Encoding as ASCII replaces characters outside that set with the charset's replacement
		// byte.
		ByteBuffer writeBuffer = ByteBuffer.wrap(message.getBytes("ASCII"));
		socketChannel.write(writeBuffer);
	}

	public void disconnect() throws IOException {
		if (socketChannel == null)
			throw new IOException("not connected");
		socketChannel.close();
		Intent intent = new Intent();
		intent.setAction(MainActivity.tcpConnect);
		intent.putExtra("isConnect", false);
		mContext.sendBroadcast(intent);
	}

}
