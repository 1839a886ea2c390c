/*
 * Download plug-in: canHandle claims file names; download receives URL and setting.
 */
package com.lt.plugin;

import android.content.Context;

public interface DownloadPlugin {
    boolean canHandle(Context context, String fileName);

    void download(Context context, String url, String setting);
}
