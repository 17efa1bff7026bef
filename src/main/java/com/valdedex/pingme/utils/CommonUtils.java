/*
 * Validates contact strings, hashes text into lowercase hex (HMAC-SHA1 and MD5), builds the "auth"
 * block sent with requests, stores key-value settings and resolves a device identifier. The auth
 * builders share static state in DeviceData: when HASH or DEVICE_ID is missing they call
 * initDeviceData first and then hashMD5 on the resulting DEVICE_ID, so the id must be resolved
 * before it is hashed. Settings go through saveToKeyStore and getFromKeyStore, which route five
 * reserved names through the nested Credentials class and all other names straight to
 * SharedPreferencesHelper. File helpers remove files older than a cutoff and copy one file into
 * another.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.DeviceData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    private static KeyStore ks;

    /**
     * The local part is 1 to 256 letters, digits or + . _ % -, then "@", then a label starting
     * with a letter or digit (up to 65 chars), then one or more dot-labels (up to 26 chars each).
     * Callers use matches(), so the whole string must fit: "user@host" fails because it has no
     * dot-label.
     */
    public static final Pattern EMAIL_ADDRESS = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    /**
     * Three groups: an optional country part such as "+1 ", an optional area part that may be in
     * parentheses such as "(555) ", and a required last part that starts and ends with a digit and
     * is at least three characters long. So "12" never matches, while "+1 (555) 123-4567" does.
     */
    public static final Pattern PHONE = Pattern.compile("([\\+]?[0-9]+[\\-\\s\\.]*)?([\\(]?[0-9\\-\\s\\.]+[\\)]?[\\-\\s\\.]*)?([0-9][0-9\\-\\s\\.]*[0-9\\-\\s\\.]+[0-9])");

    /**
     * Tries the email pattern first and the phone pattern only if that fails; true if either
     * matches the entire string. A null argument throws from matcher().
     */
    public static boolean checkPhoneOrEmail(String newUserContactData) {
        Matcher m = null;
        m = EMAIL_ADDRESS.matcher(newUserContactData);
        if (!m.matches()) {
            m = PHONE.matcher(newUserContactData);
            if (!m.matches()) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkEmail(String newUserContactData) {
        // Compiles the same expression as EMAIL_ADDRESS again on every call, and applies only the
        // email check, with no phone fallback.
        Pattern emailAddress = Pattern
                .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+");
        Matcher m = emailAddress.matcher(newUserContactData);
        if (!m.matches()) return false;
        else return true;
    }

    /**
     * Keeps each char for which Character.isDigit is true, which also admits non-ASCII digits; for
     * example "+1 (555) 12" gives "155512". A null argument throws.
     */
    public static String getOnlyNumbersFromString(String visibleName) {
        StringBuilder numb = new StringBuilder();
        for (int c = 0; c < visibleName.length(); c++) {
            char nextChar = visibleName.charAt(c);
            if (Character.isDigit(nextChar)) {
                numb.append(nextChar);
            }
        }
        return numb.toString();
    }

    /**
     * Returns the HMAC-SHA1 of value as 40 lowercase hex chars. Key and value are encoded with the
     * platform default charset. It returns "" for a null key and for any exception, including a
     * null value. Being static synchronized, it shares one class-wide lock with the other
     * synchronized methods here.
     */
    public static synchronized String hashHmacSha1(String key, String value) {
        if (key == null) return "";
        try {
            // Get an hmac_sha1 key from the raw key bytes
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // Each byte becomes exactly two hex chars, so the capacity is twice the byte count.
            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
                // intval turns the signed byte into 0..255 before formatting: byte -1 gives 255,
                // which is "ff"; byte 10 gives "a", which the check below pads to "0a".
                String s = Integer.toHexString(intval(b));

                if (s.length() == 1) {
                    sb.append('0');
                }

                sb.append(s);
            }

            return sb.toString();

        } catch (Exception e) {
            Log.v("TAG", "Exception [" + e.getMessage() + "]", e);
        }

        return "";
    }

    /**
     * Same MAC as hashHmacSha1, but returns the raw 20 bytes; null for a null key, and null when
     * any exception (for example a null value) is caught.
     */
    public static synchronized byte[] hashHmacSha1Digest(String key, String value) {
        if (key == null) return null;
        byte[] rawHmac = null;
        try {
            // Get an hmac_sha1 key from the raw key bytes
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            rawHmac = mac.doFinal(value.getBytes());

        } catch (Exception e) {
            Log.v("TAG", "Exception [" + e.getMessage() + "]", e);
        }

        return rawHmac;
    }

    /**
     * Get the integer value of a byte without sign
     */
    private static int intval(byte b) {
        // A Java byte ranges over -128..127, so adding 256 maps the negatives into 128..255:
        // (byte) 0x80 is -128 and becomes 128.
        int r = b;

        if (r < 0) {
            r += 256;
        }

        return r;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of s as 32 lowercase hex chars, and "" for null input or
     * when MD5 is unavailable.
     */
    public static synchronized String hashMD5(String s) {
        if (s == null) return "";

        try {
            MessageDigest messageDigest = MessageDigest
                    .getInstance("MD5");
            byte[] uft8;

            try {
                uft8 = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if UTF-8 is reported as unsupported.
                uft8 = s.getBytes();
            }

            if (uft8 == null) {
                return "";
            }

            if (messageDigest == null) {
                return "";
            }

            messageDigest.reset();
            messageDigest.update(uft8, 0, uft8.length);

            byte[] messageDigestInfo = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigestInfo.length; i++) {
                // Masking with 0xFF does the same job as intval; the loop then pads to two chars,
                // so byte 0x05 becomes "05".
                String temp = Integer.toHexString((messageDigestInfo[i]) & 0xFF);

                while (temp.length() < 2) {
                    temp = "0".concat(temp);
                }

                hexString.append(temp);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Adds (or replaces) the "auth" member of request with "ver", "dew" (the MD5 of the device id)
     * and "timestamp". A null request leaves everything untouched.
     */
    public static synchronized void addAuth(JSONObject request) throws JSONException {
        if (request != null) {

            JSONObject auth = new JSONObject();
            auth.put("ver", "2.0");
            // The hash is recomputed when either value is missing; initDeviceData must run first
            // because it is what fills DEVICE_ID.
            if (DeviceData.HASH == null || DeviceData.DEVICE_ID == null) {
                CommonUtils.initDeviceData();
                DeviceData.HASH = CommonUtils.hashMD5(DeviceData.DEVICE_ID);
            }
            auth.put("dew", DeviceData.HASH);
            // Whole Unix seconds: 1,500,000,000,999 ms becomes 1,500,000,000.
            auth.put("timestamp", System.currentTimeMillis() / 1000);
            request.put("auth", auth);
        }
    }

    public static synchronized String getAuthForFile() throws JSONException {
        JSONObject auth = new JSONObject();
        String result = "";
        auth.put("ver", "2.0");
        if (DeviceData.HASH == null || DeviceData.DEVICE_ID == null) {
            CommonUtils.initDeviceData();
            DeviceData.HASH = CommonUtils.hashMD5(DeviceData.DEVICE_ID);
        }
        auth.put("dew", DeviceData.HASH);
        auth.put("timestamp", System.currentTimeMillis() / 1000);
        // Produces a text fragment of the form "auth":{...}, for splicing into JSON that is built
        // by hand. The trailing comma means another member must follow it, and JSONObject does not
        // fix the order of the keys inside.
        result = "\"auth\":" + auth.toString() + ",";

        return result;
    }

    /**
     * "key", "skey", "bucket", "fb_id" and "auth" go through Credentials, which also writes the
     * value to preferences under the same name. Every other key is written to preferences
     * directly, so getFromKeyStore can read both kinds back from preferences.
     */
    public static void saveToKeyStore(String key, String value) {
        if ("key".equals(key)) {
            Credentials.setKey(value);
        } else if ("skey".equals(key)) {
            Credentials.setSkey(value);
        } else if ("bucket".equals(key)) {
            Credentials.setBucket(value);
        } else if ("fb_id".equals(key)) {
            Credentials.setFbId(value);
        } else if ("auth".equals(key)) {
            Credentials.setAuth(value);
        } else {

            Context context = PingMeApplication.getApplication().getApplicationContext();
            SharedPreferencesHelper.getInstance(context).putPreference(key, value);
        }

    }

    //get values from key store
    public static synchronized String getFromKeyStore(String key) {

        // Every branch ends in a SharedPreferences read, so any name that has never been stored
        // returns null.
        Context context = PingMeApplication.getApplication().getApplicationContext();
        if ("key".equals(key)) {
            return Credentials.getKey();
        } else if ("skey".equals(key)) {
            return Credentials.getSkey();
        } else if ("bucket".equals(key)) {
            return Credentials.getBucket();
        } else if ("fb_id".equals(key)) {
            return Credentials.getFbId();
        } else if ("auth".equals(key)) {
            return Credentials.getAuth();
        } else {
            SharedPreferences sharedPreferences = SharedPreferencesHelper.getInstance(context).getPreferences();
            return sharedPreferences.getString(key, null);
        }
    }


    /**
     * Creates a random UUID string the first time and persists it under "password", so later calls
     * return the same characters.
     */
    private static char[] getPassword() {
        Context context = PingMeApplication.getApplication().getApplicationContext();
        String pass = SharedPreferencesHelper.getInstance(context).getPreferences().getString("password", null);
        if (pass == null) {
            pass = UUID.randomUUID().toString();
            SharedPreferencesHelper.getInstance(context).putPreference("password", pass);
        }
        return pass.toCharArray();
    }

    /**
     * Fills DEVICE_ID using, in order: the stored "device_id" if it is usable, then the telephony
     * device id, then ANDROID_ID, then a generated value.
     */
    public static synchronized void initDeviceData() {
        Context context = PingMeApplication.getApplication().getApplicationContext();
        DeviceData.DEVICE_ID = SharedPreferencesHelper.getInstance(context).getPreferences().getString("device_id", null);
        // A stored value that is null, blank or starts with the text "null" is discarded and
        // resolution continues. Any other stored value is kept and the method returns early.
        if (DeviceData.DEVICE_ID == null || DeviceData.DEVICE_ID.startsWith("null") || DeviceData.DEVICE_ID.trim().equals(""))
            DeviceData.DEVICE_ID = null;
        else return;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyDeviceId = null;
        if (telephonyManager != null) {
            telephonyDeviceId = telephonyManager.getDeviceId();
        }
        // Empty, "0" and all-zero telephony ids are treated as absent so the next source is tried.
        if (telephonyDeviceId == null || telephonyDeviceId.length() == 0 || telephonyDeviceId.equals("0") || telephonyDeviceId.equals("000000000000000")) telephonyDeviceId = null;
        DeviceData.DEVICE_ID = telephonyDeviceId;
        if (DeviceData.DEVICE_ID == null) {
            DeviceData.DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (DeviceData.DEVICE_ID == null) {
            UUID uuid = UUID.randomUUID();
            long time = System.currentTimeMillis();
            // The generated id is the absolute value of the random low 64 bits plus the current
            // millis, followed by the millis again; for example uid 12345 and time 1000 give
            // "123451000". Only this generated value is written back, so ids from telephony or
            // ANDROID_ID are resolved again each time this point is reached.
            long uid = uuid.getLeastSignificantBits() + time;
            DeviceData.DEVICE_ID = Long.toString(Math.abs(uid)) + Long.toString(System.currentTimeMillis());
            SharedPreferencesHelper.getInstance(context).putPreference("device_id", DeviceData.DEVICE_ID);
        }

    }


    /**
     * currentTime and timeConstraint must be in milliseconds, the same scale as File.lastModified.
     * If the directory is missing or cannot be listed, nothing is done.
     */
    public static void deleteFilesInDir(long currentTime, String dirName, long timeConstraint) {
        File file = new File(dirName);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                checkAndDelete(currentTime, files, timeConstraint);
            }
        }
    }

    protected static void checkAndDelete(long currentTime, File[] files, long timeConstraint) {
        // With currentTime 10,000 and timeConstraint 3,000 the threshold is 7,000: a file modified
        // at 6,999 is deleted and one modified at 7,000 is kept.
        long threshold = currentTime - timeConstraint;
        for (File f : files) {
            if (f.exists() && f.isFile()) {
                long lastModified = f.lastModified();
                if (lastModified < threshold) {
                    f.delete();
                }
            } else if (f.exists()) {
                File[] fileList = f.listFiles();
                if (fileList != null && fileList.length > 0) {
                    checkAndDelete(currentTime, fileList, timeConstraint);
                }
            }
        }
    }

    /**
     * Copies inFile's whole content into outFile, which FileOutputStream creates or truncates.
     * Errors are printed and not rethrown, so the caller gets no signal of failure.
     */
    public static void directCopy(File inFile, File outFile) {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(inFile).getChannel();
            outChannel = new FileOutputStream(outFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outChannel != null) {
                    outChannel.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the five reserved settings. The static initializer captures the application context
     * when the class is first used, so the application object must already exist by then. Setters
     * store the value in both the field and preferences; getters read only from preferences.
     */
    static class Credentials {

        final static Context context;

        static {
            context = PingMeApplication.getApplication().getApplicationContext();
        }

        public static String key;
        public static String skey;

        public static String bucket;
        public static String fbId;
        public static String auth;

        synchronized public static void setKey(String val) {
            key = val;
            SharedPreferencesHelper.getInstance(context).putPreference("key", val);
        }

        synchronized public static void setSkey(String val) {
            skey = val;
            SharedPreferencesHelper.getInstance(context).putPreference("skey", val);
        }

        synchronized public static void setBucket(String val) {
            bucket = val;
            SharedPreferencesHelper.getInstance(context).putPreference("bucket", val);

        }

        synchronized public static void setFbId(String val) {
            fbId = val;
            SharedPreferencesHelper.getInstance(context).putPreference("fb_id", val);

        }


        synchronized public static String getKey() {
            return SharedPreferencesHelper.getInstance(context).getPreferences().getString("key", null);
        }

        synchronized public static String getSkey() {
            return SharedPreferencesHelper.getInstance(context).getPreferences().getString("skey", null);
        }

        synchronized public static String getBucket() {
            return SharedPreferencesHelper.getInstance(context).getPreferences().getString("bucket", null);
        }

        synchronized public static String getFbId() {
            return SharedPreferencesHelper.getInstance(context).getPreferences().getString("fb_id", null);
        }


        synchronized public static String getAuth() {
            return SharedPreferencesHelper.getInstance(context).getPreferences().getString("auth", null);
        }

        synchronized public static void setAuth(String val) {
            auth = val;
            SharedPreferencesHelper.getInstance(context).putPreference("auth", val);
        }

    }
}
