/*
 * Empty activity that tapping the widget's album art opens.
 */
package com.cytarex.xxxplayer.main;

import android.app.Activity;

public class MainActivity extends Activity {
}
