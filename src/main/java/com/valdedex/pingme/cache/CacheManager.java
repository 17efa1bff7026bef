/*
 * Keeps the app's media files and bitmaps on disk under a storage base chosen at startup, plus a
 * soft-reference RAM cache of bitmaps keyed by string. init must run first: it picks internal or
 * external storage by free space and creates the temp, media, avatar and facebook avatar
 * subdirectories, and every path method builds on that choice. Keys are normalized before use: a
 * leading separator is added, a leading "http:/" is stripped, bitmap keys also lose colons, and
 * the result is checked with isInsideDir so it cannot resolve outside its directory. All state is
 * static and shared; the RAM cache methods and copyFile are synchronized on the class.
 */
package com.valdedex.pingme.cache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class CacheManager {

    private static final String TAG = "FileStorageHelper";

// FILESTORE
    private static final int REQUIRED_TEMP_SPACE = 256 * 1024 * 1024; // 256M
    private static final String HIDDEN_PINGME_DIR = "/Android/data/com.valdedex.pingme/files/.pingme";
    /**
     * When a directory already exists at this path on external storage, init uses it instead of
     * HIDDEN_PINGME_DIR.
     */
    private static final String OLD_HIDDEN_PINGME_DIR = "/Android/data/com.steppechange.pingme/files/.pingme";
    /**
     * Stay null until init runs; currentStorageBase is the one the path getters and load/save
     * methods use.
     */
    private static String intStorageBase = null;
    private static String extStorageBase = null;
    private static String currentStorageBase = null;

//  AVAILABILITY FLAGS
    private static boolean isSDCardMounted = false;

    private static boolean isInited = false;

//    FILE TYPES
    public enum TYPE  {
        MEDIA,
        AVATARS,
        FACEBOOK_AVATARS
    }

//  SUBDIRS
    private static String tempStoragePath = File.separator + "temp";
    private static String mediaStoragePath = File.separator + "media";
    private static String avatarStoragePath = File.separator + "avatar";
    private static String facebookAvatarStoragePath = File.separator + "facebookavatar";

//  RAM CACHE
    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

//  DB HEPER
    private static DBHelper staticDbHelper;

    /**
     * Sets the flag to true whatever the intent holds.
     */
    public static synchronized void notifyIntent(Intent intent) {
        isSDCardMounted = true;
    }

    /**
     * Returns null both when the key is absent and when its bitmap was collected; the collected
     * case also drops the dead entry from the map.
     */
    public static synchronized Bitmap getTempBitmapForKey(String thumbnale) {
        Bitmap bm = null;
        SoftReference<Bitmap> reference = cache.get(thumbnale);
        if (reference != null) {
            bm = reference.get();
            if (bm == null)
                cache.remove(thumbnale);
        }
        return bm;
    }

    /**
     * Replaces any entry already stored under the same key.
     */
    public static synchronized void putTempBitmapForKey(String thumbnale,
                                                        Bitmap bmp) {
        cache.put(thumbnale, new SoftReference<Bitmap>(bmp));
    }

    public static synchronized void removeTempBitmapForKey(String thumbnale) {
        cache.remove(thumbnale);
    }

    public static synchronized void clearTempBitmaps() {
        cache.clear();
    }

    /**
     * Must run before any load, save, copy or getter call, otherwise currentStorageBase is null
     * and built paths begin with "null".
     */
    public static void init(Context context)
    {
        staticDbHelper =  PingMeApplication.getApplication().getDBHelper();

        File fileDir = context.getFilesDir();
        if (null != fileDir) {
            intStorageBase = fileDir.getAbsolutePath();
        }
        File externalStorageDir = Environment.getExternalStorageDirectory();
        if (null != externalStorageDir){
            extStorageBase = externalStorageDir.getAbsolutePath();
        }

        StatFs iStatFs = new StatFs(Environment.getDataDirectory()
            .getAbsolutePath());
        // The block count is cast to long before multiplying so large volumes do not overflow int,
        // e.g. 1,000,000 blocks * 4096 bytes = 4,096,000,000, above the int maximum of
        // 2,147,483,647.
        long intFreeSize = ((long) iStatFs.getAvailableBlocks())
            * iStatFs.getBlockSize();
        long extFreeSize = 0;
        boolean isMedialMounted = isMedialMounted();
        if (isMedialMounted) {
            Logger.info(CacheManager.class, "Storage mounted");
            // Measured on the external root before the hidden directory is appended, so the figure
            // is for the whole volume.
            StatFs eStatFs = new StatFs(extStorageBase);
            extFreeSize = ((long) eStatFs.getAvailableBlocks()) * eStatFs.getBlockSize();
            if (new File(extStorageBase + OLD_HIDDEN_PINGME_DIR).exists()){
                extStorageBase += OLD_HIDDEN_PINGME_DIR;
            } else {
                extStorageBase += HIDDEN_PINGME_DIR;
            }
        } else {
            Logger.info(CacheManager.class, "Storage unmounted");
        }
        Logger.info(CacheManager.class, "Storage: intFreeSize=" + intFreeSize + " extFreeSize=" +  extFreeSize);
        // Internal wins whenever it has enough space, e.g. 300 MB internal beats 2 GB external;
        // with 100 MB internal and 1 GB writable external, external is chosen; if neither
        // qualifies, external is used when mounted, else internal.
        if ( intFreeSize > REQUIRED_TEMP_SPACE ) {
            currentStorageBase = intStorageBase;
        } else if ( isMedialMounted && (extFreeSize > REQUIRED_TEMP_SPACE) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            currentStorageBase = extStorageBase;
        } else {
            Logger.info(CacheManager.class, "Bad case");
            if (isMedialMounted) {
                currentStorageBase = extStorageBase;
            } else {
                currentStorageBase = intStorageBase;
            }
        }
        // Directories are created before isInited is set, so the flag means the chosen base and
        // its subdirectories were set up.
        initDirs();
        isInited = true;
    }

    /**
     * mkdirs creates any missing parents; an already existing directory or a failure to create one
     * is not reported.
     */
    private static void initDirs() {
        File tempFileDir = new File(currentStorageBase + tempStoragePath);
        if (tempFileDir.mkdirs()) {
            tempFileDir.mkdir();
        }
        File mediaDirectory = new File(currentStorageBase + mediaStoragePath);
        if (mediaDirectory.mkdirs()) {
            mediaDirectory.mkdir();
        }
        File avatarDirectory = new File(currentStorageBase + avatarStoragePath);
        if (avatarDirectory.mkdirs()) {
            avatarDirectory.mkdir();
        }
        File facebookDirectory = new File(currentStorageBase + facebookAvatarStoragePath);
        if (facebookDirectory.mkdirs()) {
            facebookDirectory.mkdir();
        }
    }


    /**
     * Any exception is logged and turned into a null result, the same as a missing file.
     */
    public static File loadMedia(String key) {
        File media = null;
        try {
            media = loadMediaFromSdcard(key);
        } catch (Exception e) {
            Logger.info(CacheManager.class,"Can't open temp file input: " + e);
        }
        return media;
    }

    private static File loadMediaFromSdcard(String key) {
        File file;
        String path = currentStorageBase + mediaStoragePath;
        if(!key.startsWith(File.separator) && !key.startsWith("http:") ) {
            key = File.separator + key;
        }
        if(key.startsWith("http:/")){
            key = key.replace("http:/", "");
        }
        String filePath = path + key;
        
        file = new File(filePath);
        // The containment check rejects keys whose ".." segments would resolve outside the media
        // directory.
        if (file.exists() && isInsideDir(path, file)) {
            return file;
        }
        return null;
    }


    public boolean saveMedia(String key, File obj, boolean shouldRename) {
        boolean result = false;
        try {
            result = saveMediaToStorage(key, obj, shouldRename);
        } catch (Exception e) {
            Logger.info(CacheManager.class,"Can't save Bitmap file : " + e);
        }
        return result;
    }

    /**
     * Returns false when obj is null or when the normalized name resolves outside the media
     * directory.
     */
    private boolean saveMediaToStorage(String key, File obj, boolean shouldRename) {
        boolean result = false;

        if(null != obj) {
            String dirName = currentStorageBase + mediaStoragePath;
            String fileName = key;
            if(!fileName.startsWith(File.separator) && !fileName.startsWith("http:") ) {
                fileName = File.separator + fileName;
            }
            if(fileName.startsWith("http:"))
                fileName = fileName.replace("http:/", "");
            if(!isInsideDir(dirName, new File(dirName + fileName))) {
                return result;
            }
            // A separator past index 0 means the name holds subdirectories, e.g. "/host/a.jpg" has
            // index 5, so "/host" is created under the media directory; index 0 means the file
            // sits directly in it.
            int separatorIndex = fileName.lastIndexOf(File.separator);
            if(separatorIndex != -1 && separatorIndex != 0){
                String subPath = fileName.substring(0, separatorIndex);
                File path = new File(dirName + subPath);
                path.mkdirs();
            }
            try {
                // The target is created empty first and then filled by one of the two copy paths.
                File fl = new File(dirName + fileName);
                if(!fl.exists())
                    fl.createNewFile();
                // With shouldRename the normalized name goes to copyFile, which rebuilds the path
                // from its segments and checks containment again; otherwise obj is copied straight
                // into fl.
                if(shouldRename) {
                    copyFile(obj, fileName, TYPE.MEDIA);
                } else {
                    CommonUtils.directCopy(obj, fl);
                }
                // True whenever no IOException escaped the copy and file creation above.
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }
    

//    BITMAPS

    public static Bitmap loadBitmap(String key, TYPE type) {
        Bitmap bmp = null;
        try {
            bmp = loadBitmapFromSdcard(key, type);
        } catch (Exception e) {
            Logger.info(CacheManager.class,"Can't open temp file input: " + e);
        }
        return bmp;
    }

    public boolean saveBitmap(String key, Bitmap obj, TYPE type) {
        boolean result = false;
        try {
            result = saveBitmapToStorage(key, obj, type);
        } catch (Exception e) {
            Logger.info(CacheManager.class,"Can't save Bitmap file : " + e);
        }
        return result;
    }

    /**
     * A null type throws in the switch; saveBitmap catches that and returns false.
     */
    private boolean saveBitmapToStorage(String key, Bitmap obj, TYPE type) {

        String dirName = null;
        switch (type){
            case MEDIA:
                dirName = currentStorageBase + mediaStoragePath;
                break;
            case AVATARS:
                dirName = currentStorageBase + avatarStoragePath;
                break;
            case FACEBOOK_AVATARS:
                dirName = currentStorageBase + facebookAvatarStoragePath;
                break;
            default:
                dirName = currentStorageBase + tempStoragePath;
                break;
        }
        String fileName = key;
        if(!fileName.startsWith(File.separator) && !fileName.startsWith("http:") ) {
            fileName = File.separator + fileName;
        }
        if(fileName.startsWith("http:"))
            fileName = fileName.replace("http:/", "");
         fileName = fileName.replace(":", "");

        if(!isInsideDir(dirName, new File(dirName + fileName))) {
            return false;
        }

        // Same subdirectory rule as saveMediaToStorage: only an index above 0 creates parent
        // directories under the type's directory.
        int separatorIndex = fileName.lastIndexOf(File.separator);
        if(separatorIndex != -1 && separatorIndex != 0){
            String subPath = fileName.substring(0, separatorIndex);
            File path = new File(dirName + subPath);
            path.mkdirs();
        }
        File fl = new File(dirName + fileName);
        FileOutputStream outStream = null;
        try {
            if(!fl.exists())
                fl.createNewFile();
            outStream = new FileOutputStream(fl);
            // PNG is lossless, so the quality argument 85 has no effect on the output.
            boolean compressed = obj.compress(Bitmap.CompressFormat.PNG, 85, outStream);
            outStream.flush();
            // The stream is closed in finally on every path; an exception leaves the method
            // returning false.
            return compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(null != outStream) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, so bitmap decodes from disk run one at a time.
     */
    private synchronized static Bitmap loadBitmapFromSdcard(String key, TYPE type) {
        Bitmap bitmap = null;
        try {
            String path = null;
            switch (type){
                case MEDIA:
                    path = currentStorageBase + mediaStoragePath;
                    break;
                case AVATARS:
                    path = currentStorageBase + avatarStoragePath;
                    break;
                case FACEBOOK_AVATARS:
                    path = currentStorageBase + facebookAvatarStoragePath;
                    break;
                default:
                    path = tempStoragePath;
                    break;
            }
            if(!key.startsWith(File.separator) && !key.startsWith("http:") ) {
                key = File.separator + key;
            }
            if(key.startsWith("http:/"))
                key = key.replace("http:/", "");
            // Colons are removed after the "http:/" strip, matching the name saveBitmapToStorage
            // wrote, so a key saved there loads here.
            key = key.replace(":", "");
            String filePath = path + key;
            File file = null;
            file = new File(filePath);
            if (file.exists() && isInsideDir(path, file)) {
                try {
                    // Catching Throwable also covers OutOfMemoryError from decoding a large image;
                    // the bitmap then stays null.
                    bitmap = BitmapFactory.decodeFile(filePath);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error(CacheManager.class, "Can't open temp file input: " + e.getMessage());
        }
        return bitmap;
    }


    /**
     * Only the read-write mounted state counts; a read-only mount returns false.
     */
    private static boolean isMedialMounted() {
        String extState = Environment.getExternalStorageState();
        return extState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; appending the separator
     * keeps "/x/media2/a" from matching base "/x/media". A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String basePath = new File(String.valueOf(baseDir)).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The getters only give usable paths after init has set currentStorageBase.
     */
    public static String getTempDir() {
        return currentStorageBase + tempStoragePath;
    }

    public static String getMediaDir() {
        return currentStorageBase + mediaStoragePath;
    }

    public static String getAvatarDir() {
        return currentStorageBase + avatarStoragePath;
    }

    public static String getFacebookAvatarDir() {
        return currentStorageBase + facebookAvatarStoragePath;
    }


    /**
     * Copies the file into the storage dir of the given type, recreating the
     * directory parts of the path below it.
     */
    public static synchronized void copyFile(File tmpFile, String path, TYPE type) {
        if(null == path || null == tmpFile)
            return;

        path = path.trim();

        // Defaults to the temp directory; each matching type then overrides the base.
        String baseStorePath = getTempDir();
        if(type == TYPE.MEDIA)
            baseStorePath = getMediaDir();

        if(type == TYPE.AVATARS)
            baseStorePath = getAvatarDir();
        if(type == TYPE.FACEBOOK_AVATARS)
            baseStorePath = getFacebookAvatarDir();
        String baseDir = baseStorePath;

        String[] sepPaths = path.split(File.separator);
        for(int i = 0; i < sepPaths.length - 1; i++) {
            if(sepPaths[i].equals("") || sepPaths[i].equals("http:"))
                continue;
            baseStorePath += File.separator + sepPaths[i];
        }
        String fileName = sepPaths[sepPaths.length - 1];
        // A segment from split cannot contain the separator, so the prefix is added here.
        if(!fileName.startsWith(File.separator))
            fileName = File.separator + fileName;

        File fl= new File(baseStorePath + fileName);
        // Containment is checked against the type's directory, not the rebuilt parent, so ".."
        // segments cannot escape it.
        if(!isInsideDir(baseDir, fl))
            return;
        // The parent is created before the empty file; if creation throws, the method returns
        // without copying.
        if(!fl.exists()) {
            try {
                File dir = new File(baseStorePath);
                if(!dir.exists())
                    dir.mkdirs();
                fl.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        CommonUtils.directCopy(tmpFile, fl);
    }

    @SuppressWarnings("unused")
	public static File getImage(String key) {
        // Looks first under the media directory with the "http:/" prefix removed, then treats the
        // key itself as a path; null when neither exists or an exception is logged.
        File file = null;
        try {
            String path = currentStorageBase + mediaStoragePath;
            if(key.startsWith("http:/"))
                key = key.replace("http:/", "");
            String filePath = path + key;

            file = new File(filePath);
            if (!file.exists()) {
                file = null;
            }
            if(null == file) {
                file = new File(key);
                if(!file.exists())
                    file = null;
            }
        } catch (Exception e) {
            Logger.error(CacheManager.class,"Can't open temp file input: " + e);
        }
        return file;
    }

    @SuppressWarnings("unused")
	public static void clearCache(final DBHelper dbHelper) {

        try {
            final MediaItem[] array = dbHelper.getOldMediaDataItems();
            if (array != null && array.length > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(this, "Cache clearing started");

                        try{
                            for (MediaItem mediaItem : array) {
                                // Each item's extMediaId is used as the path relative to the media
                                // directory.
                                delete(mediaItem.extMediaId, TYPE.MEDIA);
                            }
                        } catch (Exception e){
                            Logger.debug(CacheManager.class, "Cache clearing error");
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Logger.error(CacheManager.class, "Error while clearing");
        }
    }

    /**
     * Walks the directory at pathString and removes files last modified more than a week before
     * currentTime.
     */
    protected static void delete(long currentTime, String pathString) {
        File f = new File(pathString);
        if (f.exists()) {
            File[] allFiles = f.listFiles();
            checkAndDelete(currentTime, allFiles);
        }
    }

    protected static void checkAndDelete(long currentTime, File[] files) {
        // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, within int range; with currentTime
        // 1,000,000,000 the cutoff t is 395,200,000 and older files are deleted.
        final long WEEK = 1000 * 60 * 60 * 24 * 7;
        long t = currentTime - WEEK;

        // Files past the cutoff are deleted; subdirectories are recursed into but never removed
        // themselves.
        for (File file : files) {
            if (file.exists() && file.isFile()) {
                long lastModified = file.lastModified();
                if (lastModified < t) {
                    file.delete();
                }
            } else if (file.exists()){
                File[] filesList = file.listFiles();
                if (filesList.length > 0) {
                    checkAndDelete(currentTime, filesList);
                }
            }
        }
    }

    /**
     * MEDIA removes the preview variant, the file itself in the current media directory, and the
     * same name under the internal media directory, which differs from the current one when the
     * base is external. FACEBOOK_AVATARS removes one file; AVATARS does nothing.
     */
    public static void delete(String path, TYPE type) {
        if(type == TYPE.MEDIA) {
            // Every "_normal" is replaced, e.g. "x_normal.jpg" becomes "x_preview.jpg"; without
            // "_normal" this names the same file, and the later exists check then finds it already
            // gone.
            String extension = path.replace("_normal", "_preview");

            File preview = new File(CacheManager.getMediaDir() + File.separatorChar + extension);
            if(preview.exists() && isInsideDir(CacheManager.getMediaDir(), preview)){
                preview.delete();
            }

            File normalOrig = new File(CacheManager.getMediaDir() + File.separatorChar + path);
            if(normalOrig.exists() && isInsideDir(CacheManager.getMediaDir(), normalOrig)){
                normalOrig.delete();
            }

            File internalMediaOrig = new File(intStorageBase + mediaStoragePath + File.separatorChar + path);
            if(internalMediaOrig.exists() && isInsideDir(intStorageBase + mediaStoragePath, internalMediaOrig)){
                internalMediaOrig.delete();
            }

        } else if (type == TYPE.FACEBOOK_AVATARS) {
            File avatar = new File(CacheManager.getFacebookAvatarDir() + File.separatorChar + path);
            if(avatar.exists() && isInsideDir(CacheManager.getFacebookAvatarDir(), avatar)){
                avatar.delete();
            }
        }
    }
}
