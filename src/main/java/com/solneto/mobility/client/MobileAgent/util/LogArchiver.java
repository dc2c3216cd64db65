package com.solneto.mobility.client.MobileAgent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the captured device log in a file of the directory given to open, and packs it into a ZIP
 * archive on request.
 */
public class LogArchiver {

    private static final String LOG_FILE = "device.log";
    private static final String ARCHIVE_FILE = "logs.zip";

    /** The directory of the current capture; null until open is called. */
    private static File logDir;

    private final File logFile;
    private Writer writer;
    private File archiveFile;

    private LogArchiver(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Starts a new capture in dir, replacing the previous one; null when dir can't be used.
     */
    public static synchronized LogArchiver open(File dir) {
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return null;
        }
        logDir = dir;
        LogArchiver archiver = new LogArchiver(new File(dir, LOG_FILE));
        try {
            archiver.writer = new FileWriter(archiver.logFile, false);
        } catch (IOException e) {
            return null;
        }
        return archiver;
    }

    /**
     * Packs the captured log into a ZIP at target, or beside the log when target is null; null
     * while no capture has been opened.
     */
    public static synchronized LogArchiver create(File target) throws IOException {
        if (logDir == null) {
            return null;
        }
        LogArchiver archiver = new LogArchiver(new File(logDir, LOG_FILE));
        archiver.archiveFile = target != null ? target : new File(logDir, ARCHIVE_FILE);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archiver.archiveFile));
        try {
            zip.putNextEntry(new ZipEntry(LOG_FILE));
            if (archiver.logFile.exists()) {
                InputStream in = new FileInputStream(archiver.logFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            zip.closeEntry();
        } finally {
            zip.close();
        }
        return archiver;
    }

    /** Appends one line to the captured log. */
    public void write(String line) throws IOException {
        synchronized (LogArchiver.class) {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        }
    }

    public File getArchiveFile() {
        return archiveFile;
    }
}
