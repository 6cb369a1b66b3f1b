// Stand-in for androidx.fragment's FragmentActivity, which no reachable registry serves: a bare
// Activity, present because AndPermission's bytecode names it.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
