package com.lt.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds each plug-in as the first implementation listed under META-INF/services; null when the
 * app has none.
 */
public class PluginManager {
    private static <T> T first(Class<T> type) {
        // Each call loads afresh with the interface's own class loader, so each getter returns a
        // new instance.
        Iterator<T> it = ServiceLoader.load(type, type.getClassLoader()).iterator();
        return it.hasNext() ? it.next() : null;
    }

    public static DownloadPlugin getDownloadPlugin() {
        return first(DownloadPlugin.class);
    }

    public static ImagePicker getImagePicker() {
        return first(ImagePicker.class);
    }

    public static AudioRecorder getAudioRecorder() {
        return first(AudioRecorder.class);
    }
}
