package com.lt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {
    private static final String[] KINDS = {"image/", "video/", "audio/"};

    /**
     * A file extension such as ".pdf" gives its MIME type; anything else is taken as a MIME type.
     */
    private static String mimeType(String type) {
        // ".PDF" is lower-cased to give application/pdf. An extension MimeTypeMap does not know
        // gives null and is dropped.
        if (type.startsWith(".")) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1).toLowerCase());
        }
        // An empty token, such as from a trailing comma, gives null so it is skipped.
        return type.isEmpty() ? null : type;
    }

    /**
     * Opens the file with the app that views its type, in a new task.
     */
    public static void openFile(Context context, String path) {
        File f = new File(path);
        // Without a dot, lastIndexOf gives -1 and the whole path is taken as the extension. An
        // unknown extension gives a null type.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page's intent with its accept values as MIME types: one becomes the intent's type,
     * several go into EXTRA_MIME_TYPES. Its other extras, such as EXTRA_ALLOW_MULTIPLE, stay.
     */
    public static Intent createChooserIntent(Intent intent, String[] acceptTypes) {
        Intent result = new Intent(intent);
        ArrayList<String> types = new ArrayList<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                // One accept value may list several types, as in ".pdf, text/plain".
                for (String t : accept.split(",")) {
                    String type = mimeType(t.trim());
                    if (type != null) {
                        types.add(type);
                    }
                }
            }
        }
        if (types.size() == 1) {
            result.setType(types.get(0));
        } else if (types.size() > 1) {
            result.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[types.size()]));
        }
        return result;
    }

    /**
     * 1 for an image type, 2 video, 3 audio, 0 anything else.
     */
    public static int getFileType(String mimeType) {
        // Null gives 0. The order of KINDS fixes the numbers returned, and they index
        // AppActivity's CHOOSER_MODES.
        for (int i = 0; mimeType != null && i < KINDS.length; i++) {
            if (mimeType.startsWith(KINDS[i])) {
                return i + 1;
            }
        }
        return 0;
    }
}
