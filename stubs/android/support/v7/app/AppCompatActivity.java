// Stand-in for com.android.support:appcompat-v7's AppCompatActivity: the real library is served,
// but its android.arch.lifecycle dependencies are not. MainActivity uses only Activity's members.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
