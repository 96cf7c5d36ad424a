/*
 * Keeps four switches in a lazily created single instance. loadFromFile fills them from
 * settings.properties, using the defaults when the file or a key is missing, and save writes all
 * four back. clear writes a file with the defaults except autoLogin=false and drops the instance,
 * so the next getInstance builds a fresh object. That object holds the field defaults, including
 * autoLogin true, until loadFromFile reads the file.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user's switches, kept in a file in the app's files folder.
 */
public class Settings {
    private static Settings instance = null;

    public boolean enabled = true;
    public boolean savePassword = true;
    public boolean autoLogin = true;
    public boolean gestureLock = false;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private static File file() {
        return new File(FileUtils.getFilePath("", "settings.properties"));
    }

    public Settings loadFromFile() throws IOException {
        Properties p = new Properties();
        // With no file, p stays empty and every switch falls back to its default.
        if (file().exists()) {
            try (FileInputStream in = new FileInputStream(file())) {
                p.load(in);
            }
        }
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other stored text
        // turns the switch off.
        enabled = Boolean.parseBoolean(p.getProperty("enabled", "true"));
        savePassword = Boolean.parseBoolean(p.getProperty("savePassword", "true"));
        autoLogin = Boolean.parseBoolean(p.getProperty("autoLogin", "true"));
        gestureLock = Boolean.parseBoolean(p.getProperty("gestureLock", "false"));
        return this;
    }

    public void save() {
        Properties p = new Properties();
        p.setProperty("enabled", String.valueOf(enabled));
        p.setProperty("savePassword", String.valueOf(savePassword));
        p.setProperty("autoLogin", String.valueOf(autoLogin));
        p.setProperty("gestureLock", String.valueOf(gestureLock));
        // A write failure is only printed, so callers cannot tell whether the file was saved.
        try (FileOutputStream out = new FileOutputStream(file())) {
            p.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the saved switches, as when the account is signed in somewhere else: back to the
     * defaults, except that the account no longer signs in by itself.
     */
    public void clear() {
        Settings fresh = new Settings();
        fresh.autoLogin = false;
        fresh.save();
        // The instance is dropped rather than reset, so any caller still holding the old object
        // keeps its old values.
        instance = null;
    }
}
