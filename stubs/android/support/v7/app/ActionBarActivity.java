// Stand-in for appcompat-v7's ActionBarActivity, which no registry reachable here serves.
// MainActivity calls only Activity's own members, so this adds nothing to Activity.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
