/*
 * Runnable that starts its own thread on construction and loops on the selector, reading up to
 * 1024 bytes per readable key, decoding them as ASCII and broadcasting the text. The loop ends
 * when select returns zero, when the server closes the channel, or on an I/O error.
 */
package com.evnemex.client;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

// 接收
public class TestReceive implements Runnable {
	private Selector selector;
	private Context mContext;

	public TestReceive(Context context, Selector selector) {
		this.mContext = context;
		this.selector = selector;
		new Thread(this).start();
	}

	public void run() {
		try {
			while (selector.select() > 0) {
				// 遍历每个有可用IO操作Channel对应的SelectionKey
				for (SelectionKey sk : selector.selectedKeys()) {
					// 如果该SelectionKey对应的Channel中有可读的数据
					if (sk.isReadable()) {
						// 使用NIO读取Channel中的数据
						SocketChannel sc = (SocketChannel) sk.channel();
						// A fresh 1024-byte buffer per event means a message longer than that
						// arrives across several broadcasts.
						ByteBuffer buffer = ByteBuffer.allocate(1024);
						// 连接已被服务器关闭
						if (sc.read(buffer) == -1) {
							sc.close();
							return;
						}
						// flip sets the limit to the bytes just read, so decode sees only them.
						buffer.flip();
						// 将字节转化为为UTF-16的字符串
						String receivedString = Charset.forName("ASCII").decode(buffer).toString();
						// 控制台打印出来
						System.out.println("接收到来自服务器" + sc.socket().getRemoteSocketAddress() + "的信息:" + receivedString);
						Intent intent = new Intent();
						intent.setAction(MainActivity.tcpReceive);
						intent.putExtra("rec", receivedString);
						mContext.sendBroadcast(intent);
						// 为下一次读取作准备
						sk.interestOps(SelectionKey.OP_READ);
					}
					// 删除正在处理的SelectionKey
					selector.selectedKeys().remove(sk);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
