/*
 * Thread that blocks on a DatagramSocket, cuts each datagram at its first zero byte and broadcasts
 * the text, logging the sender. It stops on the first I/O error, for example when the socket is
 * closed.
 */
package com.evnemex.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UDPReceive extends Thread {
	private Context mContext;
	private DatagramSocket mSocket = null;
	private String TAG = "UDPReceive";
	
	public UDPReceive(Context context, DatagramSocket socket) {
		this.mContext = context;
		this.mSocket = socket;
	}

	@Override
	public void run() {
		Log.i(TAG, "开始接收数据");
		byte[] receMsg = new byte[1024];
		DatagramPacket datagramPacket = new DatagramPacket(receMsg, receMsg.length);
		while (true) {
			try {
				// 清除上一条报文的残留数据并恢复缓冲区长度
				Arrays.fill(receMsg, (byte) 0);
				// receive shrinks the packet length to the last datagram's size, so it is reset
				// each time to allow a full 1024 bytes again.
				datagramPacket.setLength(receMsg.length);
				mSocket.receive(datagramPacket);
				byte[] data = getData(datagramPacket.getData());
				Log.d("UDP", datagramPacket.getAddress().getHostAddress() + ":" + new String(data));
				Intent intent = new Intent();
				intent.setAction(MainActivity.udpReceive);
				intent.putExtra("rec", new String(data));
				mContext.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		Log.i(TAG, "结束接收数据");
	}
	
	private byte[] getData(byte[] recData) {
		int length = getLength(recData);
		byte[] command = new byte[length];
		for (int i = 0; i < length; i++) {
			command[i] = recData[i];
		}
		return command;
	}

	// 返回第一个0字节的位置，没有则返回最后一个下标
	public int getLength(byte[] b) {
		// For {'a','b',0} the loop stops at i=2 and returns 2, so getData copies two bytes.
		int l = 0;
		for (int i = 0; i < b.length; i++) {
			l = i;
			if (b[i] == 0) {
				break;
			}
		}
		return l;
	}

}
