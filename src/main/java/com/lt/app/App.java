package com.lt.app;

import android.app.Application;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.Properties;

/**
 * The application. Reads the numbered settings in assets/config.properties once.
 */
public class App extends Application {
    private static final SparseArray<String> config = new SparseArray<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is static, so it is emptied first and only keys from the file remain after
        // another onCreate in the same process.
        config.clear();
        try {
            InputStream is = getAssets().open("config.properties");
            Properties p = new Properties();
            p.load(is);
            is.close();
            for (String key : p.stringPropertyNames()) {
                // Every key must be a decimal integer; any other key throws NumberFormatException,
                // which ends the load, and settings already put stay.
                config.put(Integer.parseInt(key), p.getProperty(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get(id) gives the setting, or null when it is absent.
     */
    public static SparseArray<String> getConfig() {
        return config;
    }

    /**
     * A feature switch: "true" or "false", def when the setting is absent.
     */
    public static boolean isEnabled(int id, boolean def) {
        String value = config.get(id);
        // Any value but "true", in any case, reads as false; for example "yes" gives false, not
        // def.
        return value == null ? def : Boolean.parseBoolean(value);
    }
}
