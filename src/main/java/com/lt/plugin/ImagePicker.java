package com.lt.plugin;

import android.content.Intent;
import android.net.Uri;

public interface ImagePicker {
    /**
     * Picks up to maxCount images; the result comes to host's onActivityResult with requestCode.
     */
    void pick(BaseActivity host, int maxCount, int requestCode);

    /**
     * Turns the Intent that came back to onActivityResult into Uris for the page.
     */
    Uri[] parseResult(Intent data);
}
