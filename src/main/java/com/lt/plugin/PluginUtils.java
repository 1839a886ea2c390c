/*
 * Shows the not_available string as a short toast.
 */
package com.lt.plugin;

import android.content.Context;
import android.widget.Toast;

import com.icrishk.app.R;

public class PluginUtils {
    public static void showNotAvailable(Context context) {
        Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show();
    }
}
