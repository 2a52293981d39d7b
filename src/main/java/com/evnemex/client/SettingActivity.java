/*
 * Lets the user edit MainActivity's static send text, delay and repeat count: initView copies the
 * current values into the fields, and pressing back writes them back before closing.
 */
package com.evnemex.client;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class SettingActivity extends ActionBarActivity {
	private EditText et_sendStr, et_repetitions, et_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings menu item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initView(){
		et_sendStr = (EditText) findViewById(R.id.editText);
		et_sendStr.setText(MainActivity.sendStr);
		
		et_time = (EditText) findViewById(R.id.editView_time);
		et_time.setText(MainActivity.time+"");
		
		et_repetitions = (EditText) findViewById(R.id.editView_repetitions);
		et_repetitions.setText(MainActivity.count+"");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回时保存设置
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The text is taken as typed, even when empty.
			MainActivity.sendStr=et_sendStr.getText().toString();
			// 不是数字的项保留原值
			try {
				// A non-numeric entry keeps the old value; e.g. "500" sets a 500 ms delay, while
				// "abc" leaves the delay unchanged.
				MainActivity.time=Integer.parseInt(et_time.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				MainActivity.count=Integer.parseInt(et_repetitions.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Returning true after finish keeps the default back handling from also running.
			finish();
			return true;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
