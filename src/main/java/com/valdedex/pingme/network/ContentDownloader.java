/*
 * Downloads remote content over HTTP into a new temp file under the cache manager's temp directory
 * and returns that file, or null when the download fails. The public download methods differ only
 * in how the GET is built: a plain request on operation.serviceUrl, or a signed request made by
 * AWSAuthConnection from a bucket in serviceUrl and a key in postData. Each copies the response
 * entity through a FlushedInputStream wrapped in NIO channels, using one direct buffer per call.
 * They can report the declared length and per-read byte counts to optional listeners, delete the
 * partial file on error and close every stream in a finally block. A static helper returns an HMAC
 * digest as lowercase hex.
 */
package com.valdedex.pingme.network;

import android.util.Log;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.utils.FlushedInputStream;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ContentDownloader {
    /**
     * 20 * 1000 gives 20000 milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;
    /**
     * Capacity of the direct copy buffer, 0xFFFF = 65535 bytes, so a single channel read never
     * returns more than 65535 bytes.
     */
    private static final int CAPACITY = 0xFFFF;

    /**
     * Receives the byte count of each channel read, which a caller can sum for progress. Reads
     * that return -1 break out of the loop before this is called, so the value is zero or
     * positive.
     */
    public interface ContentPartLoadedListener {
        void onLoadedContentPart(int size);
    }

    /**
     * Called once per download, before any bytes are copied, with the entity's getContentLength
     * value, which is -1 when the length is unknown.
     */
    public interface ContentLenghtListener {
        void onContentLengthValue(long contentLength);
    }

    /**
     * Uses the HTTP client of the given application rather than the global one. Returns null when
     * the request fails, the response has no entity or the copy throws an IOException.
     */
    public File downloadContentFacebook(final PingMeApplication app, final Operation operation) {
        // Declared outside the try so that the finally block can close whatever was opened,
        // whichever path returns.
        File tmpFile = null;
        InputStream in = null;
        FileOutputStream fOut = null;
        WritableByteChannel outChannel = null;
        ReadableByteChannel inChannel = null;
        try {
            HttpResponse response = null;

            fOut = null;
            try {
                // The name is unique only to the millisecond, since it is built from
                // System.currentTimeMillis.
                String tempFile = CacheManager.getTempDir() + "/tempFile" + System.currentTimeMillis();
                tmpFile = new File(tempFile);

                File cacheDir = new File(CacheManager.getTempDir());
                // The directory must exist first, because createNewFile throws IOException when
                // the parent directory is missing.
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                try {
                    // A failure here is only printed; the FileOutputStream below creates the file
                    // anyway, or throws FileNotFoundException, which is handled.
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                HttpClient httpclient = app.getHttpClient();
                HttpGet httpget = new HttpGet(operation.serviceUrl);
                // The status code is not examined in this method, so any response that carries an
                // entity is written to the file; exceptions from execute reach the outer catch,
                // which deletes the temp file.
                response = httpclient.execute(httpget);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity == null) {
                    Logger.error(this, "Content download error response");
                    tmpFile.delete();
                    return null;
                } else {
                    in = responseEntity.getContent();
                    FlushedInputStream fis = new FlushedInputStream(in);
                    inChannel = Channels.newChannel(fis);

                    // getContentLength returns -1 when the server declares no length, which makes
                    // the loop run until end of stream.
                    long conetntSize = responseEntity.getContentLength();
                    int alreadyRead = 0;

                    try {
                        fOut = new FileOutputStream(tmpFile);
                        outChannel = Channels.newChannel(fOut);
                        ByteBuffer buffer = ByteBuffer.allocateDirect(CAPACITY);
                        // Bytes are copied while the declared length is above the count read so
                        // far, or until end of stream when the entity reports -1 for an unknown
                        // length. When the entity reports 0 the loop never runs and the temp file
                        // stays empty.
                        while (conetntSize < 0 || alreadyRead < conetntSize) {

                            // The read fills the buffer from its current position and returns -1
                            // at end of stream; it may also return 0.
                            int read = inChannel.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // rewind moves the position back to 0 without touching the limit.
                            // Setting the limit to read then exposes exactly the bytes just read:
                            // after a 1000-byte read, position is 0 and limit is 1000.
                            buffer.rewind();

                            if (read > 0) {
                                buffer.limit(read);

                                outChannel.write(buffer);
                            }
                            // clear restores position 0 and limit 65535 so the next read can use
                            // the whole buffer.
                            buffer.clear();
                            // With a declared length of 100000, the reads return 65535 and then
                            // 34465. alreadyRead reaches 100000 and the loop stops without a
                            // further read.
                            alreadyRead += read;
                        }

                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        tmpFile.delete();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        tmpFile.delete();
                        return null;
                    }
                }
            } catch (Exception e) {
                Logger.error(this, e.getMessage() + "");
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                return null;
            }

            // Reached only after the copy loop finishes; the finally block still closes the
            // streams before the caller gets the file.
            return tmpFile;
        } finally {
            try {
                // All closes share one try, so an IOException from an earlier close skips the
                // later ones.
                if (null != fOut) {
                    fOut.close();
                }
                if (null != inChannel) {
                    inChannel.close();
                }
                if (null != outChannel) {
                    outChannel.close();
                }
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the application-wide HTTP client. Returns null for a null URL, a non-2xx status, a
     * missing entity or any failure during the copy, and reports the declared length, then each
     * read's size, to whichever listeners are non-null.
     */
    public File downloadContentByUrl(final Operation operation, ContentPartLoadedListener contentPartLoadedListener,
            ContentLenghtListener contentLengthListener) {
        File tmpFile = null;
        InputStream in = null;
        FileOutputStream fOut = null;
        WritableByteChannel outChannel = null;
        ReadableByteChannel inChannel = null;
        try {
            if (operation.serviceUrl != null) {
                long conetntSize = 0;
                HttpResponse response = null;

                fOut = null;

                try {
                    HttpClient httpclient = PingMeApplication.getApplication().getHttpClient();
                    HttpGet httpget = new HttpGet(operation.serviceUrl);
                    response = httpclient.execute(httpget);
                    // Integer division maps 200 to 299 onto 2. For example, 404 / 100 = 4, so the
                    // request is aborted and null is returned before any temp file exists.
                    if (response.getStatusLine().getStatusCode() / 100 != 2) {
                        httpget.abort();
                        return null;
                    }
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity == null) {
                        return null;
                    } else {
                        // The file is created only after the status and entity checks pass, so
                        // those early returns leave nothing on disk.
                        String tempFile = CacheManager.getTempDir() + "/tempFile" + System.currentTimeMillis();
                        tmpFile = new File(tempFile);

                        File cacheDir = new File(CacheManager.getTempDir());
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }
                        try {
                            tmpFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        in = responseEntity.getContent();

                        FlushedInputStream fis = new FlushedInputStream(in);
                        inChannel = Channels.newChannel(fis);

                        conetntSize = responseEntity.getContentLength();
                        if (contentLengthListener != null) {
                            // The listener sees the length before any bytes arrive, and it may be
                            // -1.
                            contentLengthListener.onContentLengthValue(conetntSize);
                        }
                        int alreadyRead = 0;

                        try {
                            fOut = new FileOutputStream(tmpFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                        outChannel = Channels.newChannel(fOut);
                        ByteBuffer buffer = ByteBuffer.allocateDirect(CAPACITY);

                        try {
                            // The loop is skipped for a declared length of 0. Otherwise it
                            // ends when the channel reports end of stream.
                            while (conetntSize < 0 || alreadyRead < conetntSize) {

                                int read = inChannel.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                if (contentPartLoadedListener != null) {
                                    // Called before the bytes are written, so the count reported
                                    // for a read whose write then throws includes bytes that never
                                    // reached the file.
                                    contentPartLoadedListener.onLoadedContentPart(read);
                                }
                                buffer.rewind();

                                if (read > 0) {
                                    buffer.limit(read);

                                    outChannel.write(buffer);
                                }
                                buffer.clear();

                            }

                        } catch (Throwable e) {
                            if (tmpFile != null) {
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                    tmpFile = null;
                                }
                            }
                            e.printStackTrace();
                            return null;
                        }

                        return tmpFile;
                    }

                } catch (Throwable e) {
                    Logger.error(this, e.getMessage() + "");
                    if (tmpFile != null) {
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                            tmpFile = null;
                        }
                    }
                    // After a deletion this returns null. If tmpFile was set but the file is
                    // absent on disk, the non-null File object is returned.
                    return tmpFile;
                }
            } else {
                return null;
            }
        } finally {
            try {
                if (null != fOut) {
                    // Flushes before closing so buffered bytes reach the file before the caller
                    // reads it.
                    fOut.flush();
                    fOut.close();
                }
                if (null != inChannel) {
                    inChannel.close();
                }
                if (null != outChannel) {
                    outChannel.close();
                }
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads both credentials from the key store on every call and builds a signed request for the
     * bucket held in serviceUrl and the key held in postData. A null request, an IOException from
     * execute, a non-2xx status or a copy failure gives null.
     */
    public File downloadContentAmazon(final Operation operation, ContentPartLoadedListener contentPartLoadedListener,
            ContentLenghtListener contentLengthListener) {
        File tmpFile = null;
        InputStream in = null;
        FileOutputStream fOut = null;
        WritableByteChannel outChannel = null;
        ReadableByteChannel inChannel = null;
        try {
            String bucketName = operation.serviceUrl;
            String key = operation.postData;

            String awsAccessKeyId = CommonUtils.getFromKeyStore("key");
            String awsSecretAccessKey = CommonUtils.getFromKeyStore("skey");

            AWSAuthConnection conn = new AWSAuthConnection(awsAccessKeyId, awsSecretAccessKey);

            long conetntSize = 0;

            HttpResponse response = null;

            try {

                String tempFile = CacheManager.getTempDir() + "/tempFile" + System.currentTimeMillis();
                // Passes an empty header map, so only the headers added by AWSAuthConnection are
                // sent.
                HttpUriRequest hur = conn.get(bucketName, key, new HashMap<String, String>());
                if (hur == null) {
                    return null;
                }

                HttpClient httpclient = PingMeApplication.getApplication().getHttpClient();
                try {
                    response = httpclient.execute(hur);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // statusCode stays 0 when the response has no status line; 0 / 100 is 0, so such a
                // response takes the abort branch.
                int statusCode = 0;
                if (response.getStatusLine() != null) {
                    statusCode = response.getStatusLine().getStatusCode();
                }

                // any 2xx status counts as success
                if (statusCode / 100 == 2) {

                    // The path was built before the request, so its timestamp marks the start of
                    // the request rather than the moment the file is created.
                    tmpFile = new File(tempFile);
                    File cacheDir = new File(CacheManager.getTempDir());
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    try {
                        tmpFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A 2xx response without an entity makes getEntity return null and raises a
                    // NullPointerException. The outer Throwable handler catches it, deletes the
                    // created file and returns null.
                    InputStream instream = response.getEntity().getContent();
                    in = instream;
                    FlushedInputStream fis = new FlushedInputStream(instream);
                    inChannel = Channels.newChannel(fis);

                    conetntSize = response.getEntity().getContentLength();
                    if (contentLengthListener != null) {
                        contentLengthListener.onContentLengthValue(conetntSize);
                    }
                    int alreadyRead = 0;

                    try {
                        fOut = new FileOutputStream(tmpFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                    outChannel = Channels.newChannel(fOut);
                    ByteBuffer buffer = ByteBuffer.allocateDirect(CAPACITY);

                    try {
                        // The loop is skipped for a declared length of 0. Otherwise it ends
                        // when the channel reports end of stream.
                        while (conetntSize < 0 || alreadyRead < conetntSize) {

                            int read = inChannel.read(buffer);

                            if (read == -1) {
                                break;
                            }
                            if (contentPartLoadedListener != null) {
                                contentPartLoadedListener.onLoadedContentPart(read);
                            }
                            buffer.rewind();

                            if (read > 0) {
                                buffer.limit(read);

                                outChannel.write(buffer);
                            }
                            buffer.clear();

                        }

                    } catch (Throwable e) {
                        if (tmpFile != null) {
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                                tmpFile = null;
                            }
                        }
                        e.printStackTrace();
                        return null;
                    }

                    return tmpFile;

                } else {
                    // gives the connection back to the shared client's pool
                    hur.abort();
                    return null;
                }

            } catch (Throwable e) {
                // Same cleanup as the copy-loop handler, for failures raised outside the loop,
                // such as signing or file creation.
                Logger.error(this, e.getMessage() + "");
                if (tmpFile != null) {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                        tmpFile = null;
                    }
                }
                return tmpFile;
            }
        } finally {
            try {
                // fOut is non-null only once the output stream has opened, so early returns skip
                // the flush.
                if (null != fOut) {
                    fOut.flush();
                    fOut.close();
                }
                if (null != inChannel) {
                    inChannel.close();
                }
                if (null != outChannel) {
                    outChannel.close();
                }
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Computes an HMAC with the algorithm named by crypto, encoding the key and the value with the
     * platform default charset. Each digest byte becomes two lowercase hex digits. Any exception,
     * such as an unknown algorithm name or a null argument, is logged and yields the empty string.
     */
    @SuppressWarnings("unused")
    static String hash_hmac(String crypto, String keyString, String valueString) {
        String hash = "";

        try {
            Mac mac = Mac.getInstance(crypto);
            SecretKeySpec secret = new SecretKeySpec(keyString.getBytes(), crypto);
            mac.init(secret);

            byte[] digest = mac.doFinal(valueString.getBytes());
            StringBuilder sb = new StringBuilder(digest.length * 2);

            for (byte b : digest) {
                // Java bytes are signed, so adding 256 maps negative values into 0 to 255. For
                // example, -16 becomes 240, which is written as "f0".
                int i = b;
                if (i < 0)
                    i += 256;
                String sm = Integer.toHexString(i);
                // Integer.toHexString drops leading zeros, so byte 10 gives "a" and is padded to
                // "0a" to keep two digits per byte.
                if (sm.length() == 1) {
                    sb.append('0');
                }
                sb.append(sm);
            }
            hash = sb.toString();
        } catch (Exception e) {
            // The hash keeps its initial empty value, so callers receive "" on failure rather than
            // an exception.
            Log.v("TAG", "Exception [" + e.getMessage() + "]", e);
        }

        return hash;
    }
}
