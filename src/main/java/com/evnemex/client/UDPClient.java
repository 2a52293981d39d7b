/*
 * Lazily created UDP sender that binds one DatagramSocket and starts a UDPReceive thread on it,
 * then sends text datagrams to the configured server address from that same socket. Only the first
 * successful getInstance call sets the server address and port; later arguments are ignored.
 */
package com.evnemex.client;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPClient {
	private static UDPClient udpClient = null;
	private static String TAG = "UDPClient";
	private static int m_serverPort;
	private String m_serverIP;
	private static DatagramSocket socket = null;

	private UDPClient(String strServerIP, int port) {
		m_serverIP = strServerIP;
		m_serverPort = port;
	}

	public static UDPClient getInstance(Context context, String strServerIP, int port) {
		if (udpClient == null) {
			Log.i(TAG, "初始化");
			udpClient = new UDPClient(strServerIP, port);
			try {
				// The local socket binds to the same port number that send uses as its
				// destination.
				socket = new DatagramSocket(m_serverPort);
			} catch (SocketException | IllegalArgumentException e) {
				e.printStackTrace();
				// 端口无法绑定：不启动接收，下次重新初始化
				udpClient = null;
				return null;
			}
			new UDPReceive(context, socket).start();
		}
		return udpClient;
	}
	
	public void send(String text){
		byte[] bytesToSend = text.getBytes();// 将字符转为字节
		try {
			// The host name is resolved again on each send.
			InetAddress serverAddress = InetAddress.getByName(m_serverIP);// 指定服务器
			DatagramPacket sendPacket = new DatagramPacket(bytesToSend, bytesToSend.length, serverAddress, m_serverPort);
			socket.send(sendPacket);// 向服务器发送Udp报文
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
