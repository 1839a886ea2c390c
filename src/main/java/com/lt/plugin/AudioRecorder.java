package com.lt.plugin;

/**
 * A plug-in that PluginManager finds; AudioRecordActivity is one implementation.
 */
public interface AudioRecorder {
    /**
     * Records to wavPath; host's onActivityResult gets requestCode with RESULT_OK once it is saved.
     */
    void record(BaseActivity host, String wavPath, int requestCode);
}
