// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: a bare
// FragmentActivity, enough for WelcomeActivity to run.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
