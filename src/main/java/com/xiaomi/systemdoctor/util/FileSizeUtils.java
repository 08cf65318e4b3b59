/*
 * Measures a file or a whole directory tree in bytes and converts the total to bytes, KB, MB or GB
 * using powers of 1024. getFileOrFolderSize picks getFolderSize or getFileSize and passes the byte
 * total to formatSize. Failures are logged and count as zero instead of being thrown.
 */
package com.xiaomi.systemdoctor.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;

public class FileSizeUtils {

    private static final String TAG = "SystemDoctor_" + FileSizeUtils.class.getSimpleName();

    // bytes
    public static final int TYPE_B = 1;
    // kilobytes
    public static final int TYPE_KB = 2;
    // megabytes
    public static final int TYPE_MB = 3;
    // gigabytes
    public static final int TYPE_GB = 4;


    /**
     * An empty path gives 0.0; if measuring throws, blockSize stays 0, so the result is also 0.0.
     */
    public static double getFileOrFolderSize(String filePath, int type) {
        long blockSize = 0;
        if (TextUtils.isEmpty(filePath)) {
            return 0.0;
        }
        File file = new File(filePath);
        try {
            if (file.isDirectory()) {
                blockSize = getFolderSize(file);
            } else {
                blockSize = getFileSize(file);
            }
            Utils.logD(TAG, "getFileOrFilesSize blockSize:" + blockSize);
        } catch (Exception e) {
            Utils.logW(TAG, "getFileOrFilesSize Exception e:" + e.getMessage());
        }
        return formatSize(blockSize, type);
    }


    /**
     * Reads the length from the opened stream's channel; a missing or unreadable file counts as 0
     * bytes.
     */
    private static long getFileSize(File file) {
        long size = 0;
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                size = fis.getChannel().size();
            }
        } catch (Exception e) {
            Utils.logW(TAG, "getFileSize Exception e:" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    /**
     * Sums regular files and recurses into subdirectories; listFiles returning null (unreadable or
     * not a directory) adds 0.
     */
    private static long getFolderSize(File file) throws Exception {
        long size = 0;
        File[] flist = file.listFiles();
        if (flist == null) {
            return 0;
        }
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFolderSize(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * Divides by 1024, 1024² or 1024³: 1,572,864 bytes as TYPE_MB gives 1.5. An unknown type
     * returns 0.0.
     */
    private static double formatSize(long size, int type) {
        double ret = 0.0;
        switch (type) {
            case TYPE_B:
                ret = size;
                break;
            case TYPE_KB:
                ret = size / 1024.0;
                break;
            case TYPE_MB:
                ret = size / 1048576.0;
                break;
            case TYPE_GB:
                ret = size / 1073741824.0;
                break;
            default:
                break;
        }
        Utils.logD(TAG, "formatSize ret:" + ret);
        return ret;
    }
}
