/*
 * Static file helpers built on java.io: reading a whole file as bytes or a default-charset string,
 * writing bytes to a path after creating missing parent directories, recursive deletion, existence
 * checks and lowercase hex encoding. getFileString builds on getFileBytes, saveFileString calls
 * createFile first, and deleteFile(String) wraps the recursive deleteFile(File). I/O failures are
 * caught and logged, and callers see null, false or nothing.
 */
package com.xiaomi.systemdoctor.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    private FileUtil() {
        // 禁止实例化
    }

    /**
     * Returns null for an empty path, a missing file, a file whose File.length() is 0, or any
     * exception, so files that report length 0 but still have content are never read.
     */
    public static byte[] getFileBytes(String file) {
        byte[] result = null;

        if (!TextUtils.isEmpty(file)) {
            File f = new File(file);
            if (f.exists() && f.length() > 0) {
                ByteArrayOutputStream bos = null;
                InputStream bis = null;
                try {
                    bis = new FileInputStream(f);
                    byte[] buffer = new byte[1024];
                    int count;
                    // The loop ends when read returns -1 at end of stream. A 2500-byte file
                    // arrives in chunks such as 1024, 1024 and 452, and all of them are appended
                    // to bos.
                    while ((count = bis.read(buffer)) > 0) {
                        // bos is created only once a byte arrives, so a stream that yields nothing
                        // leaves result null rather than an empty array.
                        if (bos == null) {
                            bos = new ByteArrayOutputStream();
                        }
                        bos.write(buffer, 0, count);
                    }
                    if (bos != null) result = bos.toByteArray();
                } catch (Exception e) {
                    LogUtil.e(TAG, "getFileBytes", e);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "getFileBytes", e);
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "getFileBytes", e);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String getFileString(String file) {
        // 将文件内容转化为字符串
        String result = null;

        byte[] bytes = getFileBytes(file);
        // Decodes with the platform default charset. A null or empty byte array gives null, not
        // "".
        if (bytes != null && bytes.length > 0) result = new String(bytes);

        return result;
    }

    /**
     * Despite the name, this writes raw bytes and truncates any existing content. Null or empty
     * data writes nothing and returns false.
     */
    public static boolean saveFileString(String file, byte[] data) {
        boolean result = false;

        if (!TextUtils.isEmpty(file) && data != null && data.length != 0) {
            File f = new File(file);
            if (!f.exists()){
                // The result is ignored. If creation fails, the FileOutputStream constructor
                // throws and the method returns false.
                createFile(file);
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(data);
                result = true;
            } catch (IOException e) {
                LogUtil.e(TAG, "saveFileString", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "saveFileString", e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the File when it already exists, even if it is a directory, or when it was newly
     * created. Returns null for an empty path, when parent directories cannot be made, or when
     * createNewFile returns false or throws.
     */
    public static File createFile(String filePath){
        File file = null;
        if (!TextUtils.isEmpty(filePath)){
            file = new File(filePath);
            if (!file.exists()){
                File parent = file.getParentFile();
                // a relative path without a directory part has no parent to create
                if (parent == null || parent.exists() || parent.mkdirs()){
                    try {
                        // createNewFile returns false if the file appeared after the exists()
                        // check, and that case also yields null.
                        if (!file.createNewFile()){
                            file = null;
                        }
                    } catch (IOException e) {
                        LogUtil.e(TAG, "createFile", e);
                        file = null;
                    }
                } else {
                    file = null;
                }
            }
        }
        return file;
    }

    public static boolean fileExists(String filePath){
        boolean result = false;
        if (!TextUtils.isEmpty(filePath)){
            File file = new File(filePath);
            result = file.exists();
        }
        return result;
    }

    /**
     * Returns false for null or a missing file.
     */
    public static boolean deleteFile(File file) {
        boolean isDeleted = false;
        if (file != null && file.exists()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            if (file.isDirectory()) {    // 先删除目录下的文件
                File files[] = file.listFiles();
                if (files != null) {
                    for (File toBeDeletedFile : files) {
                        isDeleted = deleteFile(toBeDeletedFile);
                        // Stops at the first child that cannot be deleted and leaves the remaining
                        // entries and the directory in place.
                        if (!isDeleted) return false;
                    }
                }
                // A null listFiles result skips the loop and still attempts the delete, which
                // fails if the directory is not empty.
                isDeleted = file.delete();
            } else {
                isDeleted = file.delete();
            }
        }
        return isDeleted;
    }

    public static boolean deleteFile(String folderPath){
        if (TextUtils.isEmpty(folderPath)) return false;
        File file = new File(folderPath);
        return deleteFile(file);
    }

    public static String byte2Hex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        String temp;
        for (byte aByte : bytes) {
            // Masking with 0xFF maps a signed byte to 0..255: -1 becomes 255 and "ff", while 10
            // becomes "a" and is padded to "0a". The output is therefore twice the input length.
            temp = Integer.toHexString(aByte & 0xFF);
            while (temp.length() < 2) {
                temp = "0" + temp;
            }
            stringBuilder.append(temp);
        }
        return stringBuilder.toString();
    }

    /**
     * Overwrites outpath in 1024-byte chunks without creating parent directories. Failures are
     * only logged, so the caller cannot tell whether the write succeeded.
     */
    public static void writeByteArrayToFile(byte[] bytearray, String outpath) {
        FileOutputStream fos = null;
        ByteArrayInputStream bis = null;
        byte[] buf = new byte[1024];
        try {
            bis = new ByteArrayInputStream(bytearray);
            fos = new FileOutputStream(outpath);
            int readlen = 0;
            while (bis != null && (readlen = bis.read(buf)) > 0) {
                if (fos!= null) fos.write(buf, 0, readlen);
            }
        } catch (IOException e) {
            Utils.logI(TAG, "bis file cread read write failed");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Utils.logI(TAG, "bis close failed");
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Utils.logI(TAG, "fos close failed");
                }
            }
        }
    }
}
