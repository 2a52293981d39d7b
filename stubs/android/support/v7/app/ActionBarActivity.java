package android.support.v7.app;

import android.app.Activity;

// 替身：appcompat-v7 的 ActionBarActivity 在 Maven Central 与 Debian 都取不到，
// SettingActivity 只用到 Activity 自带的方法，故此处仅继承 Activity。
public class ActionBarActivity extends Activity {
}
