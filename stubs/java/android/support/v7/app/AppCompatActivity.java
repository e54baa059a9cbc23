// Stand-in for the support library's AppCompatActivity, which is served only as an AAR whose
// activity needs theme resources that only an app's own build compiles. An app brings the real
// one; this compiles the SDK and runs its tests, and is kept out of the library jar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Empty, unlike the support library's AppCompatActivity, which adds getSupportActionBar and
 * getDelegate.
 */
public class AppCompatActivity extends FragmentActivity {
}
