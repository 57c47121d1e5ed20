/*
 * Finds an external storage directory for the app and caches the first non-null answer. On KitKat
 * and later it asks the storage service, through reflection, for the primary volume and builds the
 * app's Android/data files directory under it, creating it if missing. Older releases instead scan
 * the mount command's output for read-write vold volumes. When these give nothing, the obb
 * directory and then the external cache directory are tried.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.zaltavik.analysis.strings.StringConstants;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

/**
 * sdcard工具类
 */
public class ALYSDCardUtil {

    /**
     * Holds the last non-null result; a null result is never stored, so later calls search again.
     */
    private static String cachedSdPath;

    /**
     * Walks the storage service's volume list and gives the path of the first volume whose primary
     * flag equals isPrimary; returns null when none matches or any reflective step throws.
     */
    private static String findVolumePath(Context context, boolean isPrimary) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName(StringConstants.CLASS_STORAGE_VOLUME);
            Method getVolumeList = mStorageManager.getClass().getMethod(StringConstants.METHOD_GET_VOLUME_LIST);
            Method getPath = storageVolumeClazz.getMethod(StringConstants.METHOD_GET_PATH);
            Method isPrimaryVolume = storageVolumeClazz.getMethod(StringConstants.METHOD_IS_PRIMARY);
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean primary = (Boolean) isPrimaryVolume.invoke(storageVolumeElement);

                if (isPrimary == primary) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used before KitKat: returns the first mount point that is not a prefix of the external files
     * path, else that path. With /mnt/sdcard/Android/data/pkg/files and mount points /mnt/sdcard
     * and /mnt/extSdCard, the second is returned; among several candidates, set iteration order
     * decides.
     */
    private static String getMountPathFallback(Context context) {
        HashSet<String> paths = parseMountPoints();
        String privatePath = null;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return null;
        }
        String externalPath = externalFilesDir.getAbsolutePath();

        for(String path : paths) {
            if (privatePath == null && !externalPath.startsWith(path)) {
                privatePath = path;
            }
        }
        if (privatePath != null) {
            return privatePath;
        }
        return externalPath;
    }

    private static String getPrimaryAppPath(Context context) {
        String path = findVolumePath(context, true);
        // Reflection found no primary volume. Use /sdcard/ if it exists, otherwise build the path
        // from the obb dir, and last the app's external files dir (null when there is none).
        if (TextUtils.isEmpty(path)) {
            // try sdcard first;
            path = "/sdcard/";
            if (new File(path).exists() == false) {
                File obb = context.getObbDir();
                if (obb != null && obb.exists()) {
                    File obbParent = obb.getParentFile();
                    // Steps above the obb folder: obb dir /storage/emulated/0/Android/obb/pkg has
                    // parent .../Android/obb, so it moves to /storage/emulated/0/Android and
                    // yields /storage/emulated/0/Android/data/pkg/files.
                    if (obbParent.getAbsolutePath().endsWith("/obb")) {
                        obbParent = obbParent.getParentFile();
                    }
                    if (obbParent != null && obbParent.exists()) {
                        return new File(obbParent, "data/" + context.getPackageName() + "/files").getAbsolutePath();
                    }
                }
                File externalFilesDir = context.getExternalFilesDir(null);
                return externalFilesDir == null ? null : externalFilesDir.getAbsolutePath();
            }
        }
        // makes sure the app's external files directory is created
        context.getExternalFilesDir(null);
        // With path /storage/emulated/0 this gives /storage/emulated/0/Android/data/pkg/files; it
        // may not exist yet, and the caller creates it.
        File sdcardData = new File(path, "Android/data/" + context.getPackageName() + "/files");
        return sdcardData.getAbsolutePath();
    }

    /**
     * 获取外部存储路径，结果会被缓存
     *
     * @return 存储路径，找不到时返回null
     */
    public static String getExternalSDPath(Context context) {

        if (cachedSdPath != null) {
            return cachedSdPath;
        }

        String path = null;
        // KitKat and later use the primary volume; a directory that cannot be created is dropped
        // so the fallbacks below run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            path = getPrimaryAppPath(context);
            if (!TextUtils.isEmpty(path)) {
                File dir = new File(path);
                if (dir.exists() == false) {
                    try {
                        dir.mkdirs();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (dir.exists() == false) {
                        path = null;
                    }
                }
            }
        } else {
            path = getMountPathFallback(context);
        }

        // Fallback order is the obb dir then the external cache dir, each only if it exists.
        if (TextUtils.isEmpty(path)) {
            File obb = context.getObbDir();
            if (obb != null && obb.exists()) {
                cachedSdPath = obb.getAbsolutePath();
                return cachedSdPath;
            }
            File external = context.getExternalCacheDir();
            if (external != null && external.exists()) {
                cachedSdPath = external.getAbsolutePath();
                return cachedSdPath;
            }
        } else {
            cachedSdPath = path;
            return path;
        }

        // Reached only when nothing was found and neither fallback exists; the empty or null value
        // is returned uncached.
        return path;
    }

    /**
     * Runs mount, waits for it to finish, then reads all its output, stderr included, into one
     * string.
     */
    private static HashSet<String> parseMountPoints() {
        HashSet<String> paths = new HashSet<String>();
        String line = "";
        try {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                line += new String(buffer, 0, count);
            }
            is.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            String[] infoList = line.split("\n");
            for (String info : infoList) {
                if (info.toLowerCase(Locale.US).contains("asec")) {
                    continue;
                }
                // Keeps lines, case-insensitively, with vold, then one of the listed filesystem
                // types, then rw later on.
                if (info.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] details = info.split(" ");
                    for (String item : details) {
                        // From a line like /dev/block/vold/179:1 /mnt/extSdCard vfat rw, the
                        // device token contains vold and is dropped, leaving /mnt/extSdCard.
                        if (item.startsWith("/")  && !item.toLowerCase(Locale.US).contains("vold")) {
                            paths.add(item);
                        }
                    }
                }
            }
            return paths;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached only if parsing throws; a failed mount run leaves empty text and so an empty
        // set.
        return null;
    }
}
