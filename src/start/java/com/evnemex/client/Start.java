/*
 * Runs the app's launcher activity inside Robolectric and drives it as a text console from
 * standard input. main runs the single test through JUnit and turns its success into the process
 * exit code. run keeps a stack of shown activities. Each input line acts on the top activity, or
 * on a dialog showing above it. The main looper is then idled, any newly started activity is built
 * and pushed, and the current screen's visible text is printed. find and print walk the same view
 * tree depth first: find skips hidden subtrees, while print lists only shown text views.
 */
package com.evnemex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// 启动：以 Robolectric 为宿主，像 Android 的启动器一样按 LAUNCHER 意图打开 MainActivity。
// 每行输入："id=文字" 填入输入框，"id" 或按钮上的文字 点击它，"back" 返回，空行刷新；之后打印屏幕上的文字。
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Exit code 0 only if the run test passed, so a script can detect a crash or failed
		// assertion.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// The launch intent resolved for the app's own package is the first activity opened, as a
		// launcher would open it.
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Deque<Activity> shown = new ArrayDeque<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Starting with an empty line makes the first pass a refresh: nothing is applied (the
		// stack is still empty), the launch intent is opened and the first screen printed. The
		// loop ends when readLine returns null at end of input.
		for (String line = ""; line != null; line = in.readLine()) {
			if (line.equals("back")) {
				shown.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				// The activity is popped only if back actually finished it. If it handled back
				// some other way, it stays on top.
				if (shown.peek().isFinishing())
					shown.pop();
			} else if (!line.isEmpty()) {
				// The limit of 2 lets the typed text itself contain "=": "a=b=c" sets "b=c" into
				// the view matched by "a".
				String[] words = line.split("=", 2);
				// The search starts at the showing dialog if there is one, so its buttons and
				// fields are reachable before the activity's.
				View view = find(root(shown.peek()), words[0]);
				if (view == null)
					System.out.println("? " + words[0]);
				else if (words.length == 2)
					((TextView) view).setText(words[1]);
				else
					view.performClick();
			}
			// Idling runs work posted to the main thread, such as click handlers' follow-ups,
			// before started activities are checked.
			shadowOf(Looper.getMainLooper()).idle();
			// 像 Android 一样打开意图所指的 Activity：先是启动意图，之后是 startActivity 的
			if (!shown.isEmpty())
				intent = shadowOf(shown.peek()).getNextStartedActivity();
			// Null when nothing new was started, so the stack is unchanged. On the first pass this
			// is the launch intent.
			if (intent != null)
				shown.push(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
						intent).setup().get());
			print(root(shown.peek()));
			System.out.println();
		}
	}

	// 显示中的对话框在 Activity 之上
	private static View root(Activity activity) {
		// Only the most recently created dialog is considered, and only while it is showing.
		// Otherwise input goes to the activity's window.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			return dialog.getWindow().getDecorView();
		return activity.getWindow().getDecorView();
	}

	private static String name(View view) {
		// Views without a positive id have no resource entry name and print with an empty name.
		return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
	}

	private static View find(View view, String word) {
		if (!view.isShown())
			return null;
		// A word matches either a view's id entry name or a text view's exact text. The first
		// match in child order wins.
		if (word.equals(name(view)) || view instanceof TextView && word.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), word);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println(name(view) + ": " + ((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
