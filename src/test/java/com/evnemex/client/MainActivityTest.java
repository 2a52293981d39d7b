/*
 * Robolectric tests for MainActivity's UDP and TCP panels, its More dialog and SettingActivity,
 * using real loopback sockets as the remote peers. Tests drive the UI through small helpers that
 * type text, click views and tap items in the latest dialog. waitFor repeatedly idles the main
 * looper so results from background network threads reach the views. drain reads a peer socket
 * until it falls quiet. The static MainActivity fields sendStr, time and count are set directly
 * before using Start, Stop or Setting. A default uncaught-exception handler records the first
 * exception from any thread, and every test then fails if one was recorded.
 */
package com.evnemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// UDPClient 与 TestClient 是进程内单例，记住第一个 Context：UDP、TCP 各只在一个测试里使用
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String IP = "127.0.0.1";
	/**
	 * compareAndSet keeps the first throwable only, so a later failure cannot hide the original
	 * one.
	 */
	private final AtomicReference<Throwable> crash = new AtomicReference<>();

	// 像 Android 一样：任何线程未捕获的异常都算应用崩溃
	@Before
	public void catchCrashes() {
		// The default handler is JVM-wide, so it also sees exceptions from the app's own
		// background threads.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.compareAndSet(null, e));
	}

	@After
	public void noCrash() {
		// Runs after each test, so a background crash fails the test even when all its assertions
		// passed.
		assertNull(crash.get());
	}

	@Test
	public void startsOnUdpAndTabsSwitchPanels() {
		// setupActivity creates, starts and resumes the activity, so the initial tab state is
		// already applied.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View udp = activity.findViewById(R.id.layout_UDP), tcp = activity.findViewById(R.id.layout_TCP);
		TextView tabUdp = activity.findViewById(R.id.textView_UDP), tabTcp = activity.findViewById(R.id.textView_TCP);
		assertEquals(View.VISIBLE, udp.getVisibility());
		assertEquals(View.INVISIBLE, tcp.getVisibility());
		// The selected tab's text is blue and the other tab's is black, as the later asserts show.
		assertEquals(Color.BLUE, tabUdp.getCurrentTextColor());

		tabTcp.performClick();
		assertEquals(View.VISIBLE, tcp.getVisibility());
		assertEquals(View.INVISIBLE, udp.getVisibility());
		assertEquals(Color.BLUE, tabTcp.getCurrentTextColor());
		assertEquals(Color.BLACK, tabUdp.getCurrentTextColor());

		tabUdp.performClick();
		assertEquals(View.VISIBLE, udp.getVisibility());
		assertEquals(View.INVISIBLE, tcp.getVisibility());
		assertEquals(Color.BLUE, tabUdp.getCurrentTextColor());
	}

	@Test
	public void udpSetReceiveSendStartStopReset() throws Exception {
		int port;
		// Binding to port 0 yields a free port. Closing the probe releases it so the activity can
		// bind it later.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		type(activity, R.id.editText_ip_udp, IP);
		// 端口为空或已被占用：什么都不发，之后换个端口仍可 Set
		click(activity, R.id.button_udp_set);
		click(activity, R.id.button_udp_send);
		MainActivity.count = 1;
		click(activity, R.id.button_setting_udp);
		// Item 1 of the More dialog is Start (see moreDialogAndSetting). With count 1 and no
		// usable client, it must not crash.
		tapItem(1);
		// busy keeps its port bound during Set and Send, so the activity cannot bind it.
		try (DatagramSocket busy = new DatagramSocket(0)) {
			type(activity, R.id.editText_port_udp, "" + busy.getLocalPort());
			click(activity, R.id.button_udp_set);
			click(activity, R.id.button_udp_send);
		}
		Thread.sleep(300);
		type(activity, R.id.editText_port_udp, "" + port);
		click(activity, R.id.button_udp_set);

		try (DatagramSocket peer = new DatagramSocket()) {
			// A separate socket sends 3 bytes to the activity's port, so the receive counter
			// should read 3.
			peer.send(new DatagramPacket("abc".getBytes(), 3, InetAddress.getByName(IP), port));
		}
		waitFor(() -> text(activity, R.id.textView_receive_udp).equals("receive:3"));
		assertEquals("abc", text(activity, R.id.textView_content_udp));

		// 发往 IP:port，即本机绑定的端口：收到自己的数据报
		type(activity, R.id.editText_text_udp, "hello");
		click(activity, R.id.button_udp_send);
		// Sending "hello" to its own bound port loops back: sent 5, received 3 + 5 = 8, and the
		// content is appended.
		waitFor(() -> text(activity, R.id.textView_receive_udp).equals("receive:8"));
		assertEquals("send:5", text(activity, R.id.textView_sent_udp));
		assertEquals("abchello", text(activity, R.id.textView_content_udp));

		// Start 在显示的 UDP 页上发送 sendStr，共 count 次
		MainActivity.sendStr = "xy";
		MainActivity.time = 1;
		MainActivity.count = 2;
		click(activity, R.id.button_setting_udp);
		tapItem(1);
		// "xy" sent twice adds 4 bytes each way: sent 5 + 4 = 9, received 8 + 4 = 12.
		waitFor(() -> text(activity, R.id.textView_receive_udp).equals("receive:12"));
		assertEquals("send:9", text(activity, R.id.textView_sent_udp));
		assertEquals("abchelloxyxy", text(activity, R.id.textView_content_udp));

		// Reset zeroes both counters and clears the received content.
		click(activity, R.id.button_udp_reset);
		assertEquals("send:0", text(activity, R.id.textView_sent_udp));
		assertEquals("receive:0", text(activity, R.id.textView_receive_udp));
		assertEquals("", text(activity, R.id.textView_content_udp));

		// 未按 Set 时，Send 先建立客户端再发送
		MainActivity fresh = Robolectric.setupActivity(MainActivity.class);
		type(fresh, R.id.editText_ip_udp, IP);
		type(fresh, R.id.editText_port_udp, "" + port);
		type(fresh, R.id.editText_text_udp, "hi");
		click(fresh, R.id.button_udp_send);
		// The datagram sent by the fresh activity comes back to the bound port, so its content
		// ends with "hi".
		waitFor(() -> text(fresh, R.id.textView_content_udp).endsWith("hi"));
		// A new activity's sent counter starts from zero, so it counts only these 2 bytes.
		assertEquals("send:2", text(fresh, R.id.textView_sent_udp));
	}

	@Test
	public void tcpConnectSendReceiveStartDisconnectReset() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		click(activity, R.id.textView_TCP);
		type(activity, R.id.editText_ip_tcp, IP);
		// 端口为空时 Connect，未连接时 Send、Start、Disconnect：不崩溃，也不计数
		click(activity, R.id.button_tcp_connect);
		click(activity, R.id.button_tcp_send);
		MainActivity.time = 1;
		MainActivity.count = 1;
		click(activity, R.id.button_setting_tcp);
		tapItem(1);
		click(activity, R.id.button_tcp_disconnect);

		// The probe is closed before connecting, so nothing listens on that port and the
		// connection is refused.
		int closed;
		try (ServerSocket probe = new ServerSocket(0)) {
			closed = probe.getLocalPort();
		}
		type(activity, R.id.editText_port_tcp, "" + closed);
		click(activity, R.id.button_tcp_connect);
		// The sleep gives the failed attempt time to report. Idling then delivers any resulting
		// update before the state is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("not connected", text(activity, R.id.textView_tcp_connection));

		// Bound to loopback with a backlog of 1, which is enough for one client at a time.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
			type(activity, R.id.editText_port_tcp, "" + server.getLocalPort());
			click(activity, R.id.button_tcp_connect);
			// Five-second timeouts make accept and the reads below fail instead of hanging if the
			// client misbehaves.
			server.setSoTimeout(5000);
			Socket peer = server.accept();
			peer.setSoTimeout(5000);
			waitFor(() -> text(activity, R.id.textView_tcp_connection).equals("connected"));

			type(activity, R.id.editText_text_tcp, "hello");
			click(activity, R.id.button_tcp_send);
			// readFully waits for exactly 5 bytes, so partial TCP segments still compare whole.
			assertEquals("hello", read(peer, 5));
			waitFor(() -> text(activity, R.id.textView_sent_tcp).equals("send:5"));

			peer.getOutputStream().write("world".getBytes());
			waitFor(() -> text(activity, R.id.textView_receive_tcp).equals("receive:5"));
			assertEquals("world", text(activity, R.id.textView_content_tcp));
			// 非 ASCII 字节换成 U+FFFD，接收继续
			peer.getOutputStream().write(new byte[] { (byte) 0xFF, '!' });
			waitFor(() -> text(activity, R.id.textView_content_tcp).equals("world\uFFFD!"));

			// Start 在显示的 TCP 页上发送 sendStr，共 count 次
			MainActivity.sendStr = "ab";
			MainActivity.time = 1;
			MainActivity.count = 3;
			click(activity, R.id.button_setting_tcp);
			tapItem(1);
			// Three sends of "ab" give 6 bytes. The sent counter becomes 5 + 6 = 11.
			assertEquals("ababab", read(peer, 6));
			waitFor(() -> text(activity, R.id.textView_sent_tcp).equals("send:11"));

			// count 为 0：一直发送，直到 Stop；对端收到的正是计数的字节
			MainActivity.count = 0;
			click(activity, R.id.button_setting_tcp);
			tapItem(1);
			// One read confirms continuous sending has begun. Item 2 (Stop) then ends it.
			int total = peer.getInputStream().read(new byte[4096]);
			click(activity, R.id.button_setting_tcp);
			tapItem(2);
			// drain adds whatever was still in flight after Stop, so total equals all bytes the
			// peer got in this phase.
			total += drain(peer);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("send:" + (11 + total), text(activity, R.id.textView_sent_tcp));

			// 一直发送时 Activity 被销毁：发送停止
			ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
			click(second.get(), R.id.textView_TCP);
			// count is still 0 here, so this second activity also sends continuously, once per
			// time interval.
			MainActivity.time = 20;
			click(second.get(), R.id.button_setting_tcp);
			tapItem(1);
			// Reading one byte proves sending started before the activity is destroyed.
			peer.getInputStream().read();
			second.destroy();
			// drain fails with "still sending" if bytes keep arriving for 5 s, which would show
			// sending survived destroy.
			drain(peer);

			click(activity, R.id.button_tcp_disconnect);
			// Disconnect closes the client socket, so the peer reads end of stream (-1).
			assertEquals(-1, peer.getInputStream().read());
			waitFor(() -> text(activity, R.id.textView_tcp_connection).equals("not connected"));

			// 服务器关闭连接：接收结束，不再广播
			click(activity, R.id.button_tcp_connect);
			// The server accepts and immediately closes, so the client's receive side sees end of
			// stream.
			server.accept().close();
			Thread.sleep(300);
			int broadcasts = shadowOf(activity).getBroadcastIntents().size();
			Thread.sleep(300);
			// An unchanged broadcast count over a further 300 ms shows the receive loop ended
			// rather than repeating.
			assertEquals(broadcasts, shadowOf(activity).getBroadcastIntents().size());
			click(activity, R.id.button_tcp_disconnect);
		}

		click(activity, R.id.button_tcp_reset);
		assertEquals("send:0", text(activity, R.id.textView_sent_tcp));
		assertEquals("receive:0", text(activity, R.id.textView_receive_tcp));
		assertEquals("", text(activity, R.id.textView_content_tcp));
	}

	// TCPClient 的接收：一次读到的几行都收到
	@Test
	public void tcpClientReceivesEachLine() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
			// Two lines arrive in a single write, so this checks each line is logged separately
			// and not just the first.
			TCPClient.getInstance(Robolectric.setupActivity(MainActivity.class)).connect(IP, server.getLocalPort());
			server.accept().getOutputStream().write("a\nb\n".getBytes());
			waitFor(() -> ShadowLog.getLogsForTag("Tcp Demo").size() == 2);
			assertEquals("message From Server:b", ShadowLog.getLogsForTag("Tcp Demo").get(1).msg);
		}
	}

	@Test
	public void moreDialogAndSetting() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		click(activity, R.id.button_setting_udp);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.findViewById(R.id.item_dialog_listview);
		// The More dialog lists three items in order: Setting, Start, Stop.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Setting", item(list, 0).getText().toString());
		assertEquals("Start", item(list, 1).getText().toString());
		assertEquals("Stop", item(list, 2).getText().toString());
		dialog.findViewById(R.id.item_dialog_cancel).performClick();
		assertFalse(dialog.isShowing());

		MainActivity.sendStr = "abc";
		MainActivity.time = 5;
		MainActivity.count = 2;
		click(activity, R.id.button_setting_tcp);
		// Item 0 (Setting) starts SettingActivity. The intent is captured and built manually, as
		// Robolectric does not launch it.
		tapItem(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		Menu menu = new RoboMenu(setting);
		assertTrue(setting.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		// The form is pre-filled from the static fields set just above.
		assertEquals("abc", text(setting, R.id.editText));
		assertEquals("5", text(setting, R.id.editView_time));
		assertEquals("2", text(setting, R.id.editView_repetitions));

		type(setting, R.id.editText, "xyz");
		type(setting, R.id.editView_time, "7");
		type(setting, R.id.editView_repetitions, "0");
		// Pressing back finishes SettingActivity and writes the typed values back into
		// MainActivity's static fields.
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setting.isFinishing());
		assertEquals("xyz", MainActivity.sendStr);
		assertEquals(7, MainActivity.time);
		// A count of 0 is stored as typed; the TCP test shows 0 meaning send until Stop.
		assertEquals(0, MainActivity.count);

		// 留空的项保留原值，其余照存
		setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		type(setting, R.id.editView_time, "");
		type(setting, R.id.editView_repetitions, "4");
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setting.isFinishing());
		assertEquals(7, MainActivity.time);
		assertEquals(4, MainActivity.count);
	}

	/**
	 * Sets the text directly, without key events or focus changes.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener handled the click, so clicking an
		// unwired view fails the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static TextView item(ListView list, int position) {
		// A null convertView makes the adapter build a fresh item view. Clicking it runs whatever
		// listener the adapter attached.
		return (TextView) list.getAdapter().getView(position, null, list);
	}

	// 点击 More 对话框的第 position 项
	private static void tapItem(int position) {
		// The latest dialog is the More dialog opened by the preceding click.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.item_dialog_listview);
		item(list, position).performClick();
	}

	private static String read(Socket peer, int length) throws Exception {
		byte[] data = new byte[length];
		// Blocks until length bytes arrive. It fails on end of stream or the peer's read timeout.
		new DataInputStream(peer.getInputStream()).readFully(data);
		// Bytes are decoded with the platform default charset; the test data is ASCII.
		return new String(data);
	}

	// 读到对端安静为止，返回读到的字节数
	private static int drain(Socket peer) throws Exception {
		// 500 ms without data counts as quiet. The loop below gives up after 5 s of continuous
		// data.
		peer.setSoTimeout(500);
		byte[] buffer = new byte[4096];
		int total = 0;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			try {
				total += peer.getInputStream().read(buffer);
			} catch (SocketTimeoutException e) {
				return total;
			}
		}
		throw new AssertionError("still sending");
	}

	// 后台线程的广播在主线程 Looper 运行时送达
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each wait has a 5-second deadline. The condition is polled every 10 ms.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling first lets broadcasts from background threads reach their receivers before
			// the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
