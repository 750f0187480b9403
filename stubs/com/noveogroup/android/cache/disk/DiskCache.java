package com.noveogroup.android.cache.disk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for noveogroup's android-cache DiskCache: String values kept on disk, one file per key
 * (named by the key's SHA-256) in a "disk-cache" folder under the given directory. Writes go
 * through a temporary file and a rename, so several instances may share one directory. An entry
 * older than the max age reads as a miss; past the max size, the oldest entries are dropped.
 */
public class DiskCache {
    private final File mDir;
    private long mMaxAge;
    private long mMaxSize;

    private DiskCache(File dir) {
        mDir = new File(dir, "disk-cache");
        mDir.mkdirs();
    }

    public static DiskCache create(File dir, Class<?> keyClass) {
        return new DiskCache(dir);
    }

    /** Entries older than this many milliseconds read as misses; 0 for no limit. */
    public void setMaxAge(long maxAge) {
        mMaxAge = maxAge;
    }

    /** Total size in bytes kept on disk; 0 for no limit. */
    public void setMaxSize(long maxSize) {
        mMaxSize = maxSize;
    }

    /** The stored value, or null on a miss or an expired entry. */
    public String get(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        if (mMaxAge > 0 && System.currentTimeMillis() - file.lastModified() > mMaxAge) {
            file.delete();
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the value under the key, replacing any earlier one. */
    public void put(String key, String value) {
        if (value == null) {
            fileOf(key).delete();
            return;
        }
        try {
            mDir.mkdirs();
            File tmp = File.createTempFile("tmp", ".part", mDir);
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(fileOf(key))) {
                tmp.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mMaxSize > 0) {
            trim();
        }
    }

    /** Deletes every entry. */
    public void erase() {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > mMaxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileOf(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(mDir, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
