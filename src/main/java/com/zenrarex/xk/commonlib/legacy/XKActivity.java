/*
 * Empty Activity subclass; Activity_Engine extends it and gains no behaviour from it.
 */
package com.zenrarex.xk.commonlib.legacy;

import android.app.Activity;

public class XKActivity extends Activity {
}
