/*
 * Drives a test screen that sends text over UDP or TCP and shows, per protocol, how many
 * characters were sent and received, plus the received text. Two panels switch through the TCP and
 * UDP labels, and isUDP records which one is shown, so the repeated send started from the settings
 * dialog uses that protocol. Every network call runs on a new thread. The UI learns of results
 * only through broadcasts with the three action strings, handled by the receiver registered in
 * initView, which adds the "rec" extra to the counters and text and calls show to redraw. The
 * static sendStr, time and count are read here and edited by SettingActivity.
 */
package com.evnemex.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity {
	// 与SettingActivity都有使用
	public static String sendStr = "This is a test file data from ART Demo Application for Android";
	/**
	 * Milliseconds to sleep after each repeated send.
	 */
	public static int time = 1000;
	/**
	 * Number of repeated sends: 0 keeps sending until isSend is cleared, a positive value sends
	 * that many, and a negative value sends nothing.
	 */
	public static int count = 1;

	/**
	 * These strings are also the broadcast actions the receiver filters on; tcpConnect carries a
	 * boolean "isConnect" extra instead of "rec".
	 */
	public static String tcpReceive = "TCP";
	public static String tcpConnect = "TCP_Connect";
	public static String udpReceive = "UDP";

	private BroadcastReceiver UpDate_UI_Receiver;
	private IntentFilter filter_refresh;

	private String TAG = MainActivity.class.getSimpleName();
	private RelativeLayout layout_TCP, layout_UDP;
	private TextView tv_TCP, tv_UDP, tv_tcp_connect;
	private Button btn_settig_tcp, btn_settig_udp, btn_tcp_connect, btn_tcp_disconnect, btn_tcp_send, btn_udp_setConfig, btn_udp_send,
			btn_tcp_reset, btn_udp_reset;
	private EditText et_tcp_ip, et_tcp_port, et_tcp_text, et_udp_ip, et_udp_port, et_udp_text;
	private TextView tv_send_udp, tv_rec_udp, tv_content_udp, tv_send_tcp, tv_rec_tcp, tv_content_tcp;
	/**
	 * Starts true to match the UDP panel being visible first.
	 */
	private boolean isUDP = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		initView();
	}

	private void initView() {
		if (UpDate_UI_Receiver == null) {
			UpDate_UI_Receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(tcpReceive)) {
						Log.i(TAG, "接收到广播");
						// Senders broadcast an empty "rec" only to refresh the send counter: its
						// length adds 0 and show redraws. Each of these broadcasts must carry
						// "rec", because its length is taken directly.
						recCount_tcp += intent.getStringExtra("rec").length();
						content_tcp += intent.getStringExtra("rec");
						show(1);
					} else if (intent.getAction().equals(tcpConnect)) {
						Log.i(TAG, "接收到广播");
						if (intent.getBooleanExtra("isConnect", false)) {
							tv_tcp_connect.setText("connected");
						} else {
							tv_tcp_connect.setText("not connected");
						}
					} else if (intent.getAction().equals(udpReceive)) {
						Log.i(TAG, "接收到广播");
						recCount_udp += intent.getStringExtra("rec").length();
						content_udp += intent.getStringExtra("rec");
						show(2);
					}
				}
			};
		}
		if (filter_refresh == null) {
			filter_refresh = new IntentFilter();
			filter_refresh.addAction(tcpReceive);
			filter_refresh.addAction(tcpConnect);
			filter_refresh.addAction(udpReceive);
		}
		// Registered once per onCreate and unregistered in onDestroy.
		registerReceiver(UpDate_UI_Receiver, filter_refresh);

		layout_TCP = (RelativeLayout) findViewById(R.id.layout_TCP);
		layout_TCP.setVisibility(View.INVISIBLE);
		layout_UDP = (RelativeLayout) findViewById(R.id.layout_UDP);
		layout_UDP.setVisibility(View.VISIBLE);

		btn_settig_tcp = (Button) findViewById(R.id.button_setting_tcp);
		btn_settig_tcp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both settings buttons open the same three-row dialog; rows 0, 1 and 2 map to the
				// cases in clickInterface.
				new Item_Dialog(MainActivity.this, clickInterface, false, "", new int[] { R.string.setting1, R.string.setting2,
						R.string.setting3 }).show();
			}
		});
		btn_settig_udp = (Button) findViewById(R.id.button_setting_udp);
		btn_settig_udp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Item_Dialog(MainActivity.this, clickInterface, false, "", new int[] { R.string.setting1, R.string.setting2,
						R.string.setting3 }).show();
			}
		});
		// UDP
		et_udp_ip = (EditText) findViewById(R.id.editText_ip_udp);
		et_udp_port = (EditText) findViewById(R.id.editText_port_udp);
		et_udp_text = (EditText) findViewById(R.id.editText_text_udp);

		et_tcp_ip = (EditText) findViewById(R.id.editText_ip_tcp);
		et_tcp_port = (EditText) findViewById(R.id.editText_port_tcp);
		et_tcp_text = (EditText) findViewById(R.id.editText_text_tcp);

		btn_udp_setConfig = (Button) findViewById(R.id.button_udp_set);
		btn_udp_setConfig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A client is created only once; after that, edits to the IP or port fields do not
				// change it.
				if (udpClient == null) {
					Log.i(TAG, "初始化");
					try {
						udpClient = UDPClient.getInstance(MainActivity.this, et_udp_ip.getText().toString(), Integer.parseInt(et_udp_port
								.getText().toString()));
					} catch (NumberFormatException e) {
						// A non-numeric port leaves udpClient null, so the next press tries again.
						e.printStackTrace();
					}
				}
			}
		});
		btn_udp_send = (Button) findViewById(R.id.button_udp_send);
		btn_udp_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (udpClient == null) {
					Log.i(TAG, "初始化");
					try {
						udpClient = UDPClient.getInstance(MainActivity.this, et_udp_ip.getText().toString(), Integer.parseInt(et_udp_port
								.getText().toString()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// 端口无效或无法绑定：不发送
				if (udpClient == null)
					return;
				// The send runs off the UI thread; the broadcast that follows lets the receiver
				// redraw the new send count on the main thread.
				new Thread() {
					public void run() {
						String msg = et_udp_text.getText().toString();
						// Counts characters of the text, not bytes.
						sendCount_udp += msg.length();
						udpClient.send(msg); // 执行send()方法
						Intent intent = new Intent();
						intent.setAction(udpReceive);
						intent.putExtra("rec", "");
						sendBroadcast(intent);
					}
				}.start();
			}
		});

		btn_udp_reset = (Button) findViewById(R.id.button_udp_reset);
		btn_udp_reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the UDP counters and text; the client is kept.
				sendCount_udp = 0;
				recCount_udp = 0;
				content_udp = "";
				show(2);
			}
		});

		// TCP
		btn_tcp_connect = (Button) findViewById(R.id.button_tcp_connect);
		btn_tcp_connect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connecting can block, so it runs on its own thread; a non-numeric port throws
				// NumberFormatException, which the IllegalArgumentException clause catches.
				new Thread() {
					public void run() {
						try {
							TestClient tcpClient = TestClient.getInstance(MainActivity.this);
							tcpClient.connect( et_tcp_ip.getText().toString(),  Integer.parseInt(et_tcp_port
									.getText().toString()) );
						} catch (IOException | IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		btn_tcp_send = (Button) findViewById(R.id.button_tcp_send);
		btn_tcp_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						try {
							TestClient tcpClient = TestClient.getInstance(MainActivity.this);
							tcpClient.sendMsg(et_tcp_text.getText().toString());
							String msg = et_tcp_text.getText().toString();
							// The count grows only when sendMsg returned without an IOException.
							sendCount_tcp += msg.length();
							Intent intent = new Intent();
							intent.setAction(tcpReceive);
							intent.putExtra("rec", "");
							sendBroadcast(intent);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		btn_tcp_disconnect = (Button) findViewById(R.id.button_tcp_disconnect);
		btn_tcp_disconnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						try {
							TestClient tcpClient = TestClient.getInstance(MainActivity.this);
							tcpClient.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		btn_tcp_reset = (Button) findViewById(R.id.button_tcp_reset);
		btn_tcp_reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the TCP counters and text; the connection is left as it is.
				sendCount_tcp = 0;
				recCount_tcp = 0;
				content_tcp = "";
				show(1);
			}
		});
		tv_TCP = (TextView) findViewById(R.id.textView_TCP);
		tv_TCP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_TCP.setVisibility(View.VISIBLE);
				layout_UDP.setVisibility(View.INVISIBLE);
				tv_TCP.setTextColor(Color.BLUE);
				tv_UDP.setTextColor(Color.BLACK);
				// Changes which protocol a later repeated send uses; a send that is already
				// running read isUDP once at its start and keeps its protocol.
				isUDP = false;
			}
		});
		tv_UDP = (TextView) findViewById(R.id.textView_UDP);
		tv_UDP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_TCP.setVisibility(View.INVISIBLE);
				layout_UDP.setVisibility(View.VISIBLE);
				tv_TCP.setTextColor(Color.BLACK);
				tv_UDP.setTextColor(Color.BLUE);
				isUDP = true;
			}
		});
		// The initial colors mark UDP as the selected tab, matching the panel visibility set
		// above.
		tv_TCP.setTextColor(Color.BLACK);
		tv_UDP.setTextColor(Color.BLUE);
		tv_send_udp = (TextView) findViewById(R.id.textView_sent_udp);
		tv_rec_udp = (TextView) findViewById(R.id.textView_receive_udp);
		tv_content_udp = (TextView) findViewById(R.id.textView_content_udp);
		tv_send_tcp = (TextView) findViewById(R.id.textView_sent_tcp);
		tv_rec_tcp = (TextView) findViewById(R.id.textView_receive_tcp);
		tv_content_tcp = (TextView) findViewById(R.id.textView_content_tcp);

		tv_tcp_connect = (TextView) findViewById(R.id.textView_tcp_connection);
	}

	/**
	 * Created by the first UDP action that finds it null, and reused afterward.
	 */
	private UDPClient udpClient = null;
	private int sendCount_udp = 0, recCount_udp = 0;
	private String content_udp = "";
	private int sendCount_tcp = 0, recCount_tcp = 0;
	private String content_tcp = "";

	/**
	 * 1 refreshes the TCP views and 2 the UDP views; any other value changes nothing.
	 */
	private void show(int TCP_UDP) {
		if (TCP_UDP == 1) {
			tv_send_tcp.setText("send:" + sendCount_tcp);
			tv_rec_tcp.setText("receive:" + recCount_tcp);
			tv_content_tcp.setText(content_tcp);
		} else if (TCP_UDP == 2) {
			tv_send_udp.setText("send:" + sendCount_udp);
			tv_rec_udp.setText("receive:" + recCount_udp);
			tv_content_udp.setText(content_udp);
		}
	}

	/**
	 * Row 0 opens SettingActivity, row 1 starts send on a new thread, and row 2 clears isSend so a
	 * running send stops.
	 */
	private Item_Dialog.ItemDialogInterface clickInterface = new Item_Dialog.ItemDialogInterface() {

		@Override
		public void Select_Position(int position) {
			// 0:设置 1：Start 2:Stop
			Log.i("", "点击位置" + position);
			if (position == 0) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				new Thread() {
					public void run() {
						isSend = true;
						send();
					}
				}.start();
			} else if (position == 2) {
				// Only the flag changes; the loop sees it after its current sleep, so with time
				// 1000 stopping can take about a second.
				isSend = false;
			}
		}
	};

	public boolean isSend = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止 Start 的发送
		isSend = false;
		if (UpDate_UI_Receiver != null)
			unregisterReceiver(UpDate_UI_Receiver);
	}

	/**
	 * Chooses UDP or TCP by isUDP, and the loop shape by count: with 0 it loops while isSend
	 * holds, and with a positive count it makes up to count passes, stopping early once isSend
	 * turns false. Each pass sends sendStr, adds its length to the send counter, broadcasts an
	 * empty "rec" so the view refreshes, and sleeps time ms. For example, count 3 and time 1000
	 * send three times with a one-second pause after each send, the last one included.
	 */
	private void send() {
		if (isUDP) {
			if (count == 0) {
				while (isSend) {
					if (udpClient == null) {
						// 初始化发送对象：用于UDP
						try {
							udpClient = UDPClient.getInstance(MainActivity.this, et_udp_ip.getText().toString(),
									Integer.parseInt(et_udp_port.getText().toString()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// 端口无效或无法绑定：停止发送
						if (udpClient == null)
							break;
					}
					String msg = sendStr;
					sendCount_udp += msg.length();
					udpClient.send(msg); // 执行send()方法
					Intent intent = new Intent();
					intent.setAction(udpReceive);
					intent.putExtra("rec", "");
					MainActivity.this.sendBroadcast(intent);
					SystemClock.sleep(time);
				}
			} else if (count > 0) {
				// Each pass rechecks isSend, so clearing it skips the remaining passes.
				for (int i = 0; i < count; i++) {
					if (isSend) {
						if (udpClient == null) {
							// 初始化发送对象：用于UDP
							try {
								udpClient = UDPClient.getInstance(MainActivity.this, et_udp_ip.getText().toString(),
										Integer.parseInt(et_udp_port.getText().toString()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// 端口无效或无法绑定：停止发送
							if (udpClient == null)
								break;
						}
						String msg = sendStr;
						sendCount_udp += msg.length();
						udpClient.send(msg); // 执行send()方法
						Intent intent = new Intent();
						intent.setAction(udpReceive);
						intent.putExtra("rec", "");
						MainActivity.this.sendBroadcast(intent);
						SystemClock.sleep(time);
					} else {
						break;
					}
				}
			}
		} else {
			if (count == 0) {
				while (isSend) {
					try {
						String msg = sendStr;
						TestClient tcpClient = TestClient.getInstance(MainActivity.this);
						tcpClient.sendMsg(msg);
						sendCount_tcp += msg.length();
						Intent intent = new Intent();
						intent.setAction(tcpReceive);
						intent.putExtra("rec", "");
						MainActivity.this.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The sleep sits outside the try, so a failed TCP send still waits time ms
					// before the next attempt.
					SystemClock.sleep(time);
				}
			} else if (count > 0) {
				for (int i = 0; i < count; i++) {
					if (isSend) {
						try {
							String msg = sendStr;
							TestClient tcpClient = TestClient.getInstance(MainActivity.this);
							tcpClient.sendMsg(msg);
							sendCount_tcp += msg.length();
							Intent intent = new Intent();
							intent.setAction(tcpReceive);
							intent.putExtra("rec", "");
							MainActivity.this.sendBroadcast(intent);
						} catch (IOException e) {
							e.printStackTrace();
						}
						SystemClock.sleep(time);
					} else {
						break;
					}
				}
			}
		}
	}
}
