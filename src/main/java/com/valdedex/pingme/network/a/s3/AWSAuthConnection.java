/*
 * Builds and signs path-style S3 requests with the access key pair held by each instance. Every
 * public method forms the URL from ENDPOINT plus resource(bucket, key), adds the caller's headers,
 * then calls sign, which stamps the date, gathers the x-amz- headers and sets Authorization.
 * Because resource() supplies both the URL path and the signed resource, the two always match.
 * Only put signs a content type; get and delete sign an empty one, so they must carry no
 * Content-Type header.
 */
package com.valdedex.pingme.network.a.s3;

import android.util.Base64;

import com.valdedex.pingme.PingMeApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;

/**
 * Path-style requests to S3, signed the way S3 signs them (Authorization: AWS key:signature, an
 * HMAC-SHA1 of verb, content type, date, x-amz- headers and resource). put sends at once through
 * the application's HttpClient and returns the HTTP status; get and delete return the signed
 * request for the caller to execute, or null when it can't be signed.
 */
public class AWSAuthConnection {
	private static final String ENDPOINT = "https://s3.amazonaws.com";
	/**
	 * The upload entity and the signed string both use this value, and S3 checks that they match.
	 */
	private static final String CONTENT_TYPE = "application/octet-stream";

	private String awsAccessKeyId;
	private String awsSecretAccessKey;

	public AWSAuthConnection(String awsAccessKeyId, String awsSecretAccessKey) {
		this.awsAccessKeyId = awsAccessKeyId;
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	/**
	 * Uploads the file, with each metadata entry as an x-amz-meta- header.
	 */
	public int put(String bucket, String key, File file, Map<String, List<String>> metadata) throws IOException {
		HttpPut request = new HttpPut(ENDPOINT + resource(bucket, key));
		request.setEntity(new FileEntity(file, CONTENT_TYPE));
		if (metadata != null) {
			for (Map.Entry<String, List<String>> entry : metadata.entrySet()) {
				for (String value : entry.getValue()) {
					// Several values for one key become repeated headers, which sign joins with
					// commas.
					request.addHeader("x-amz-meta-" + entry.getKey(), value);
				}
			}
		}
		// A signing failure stops the upload before anything is sent.
		if (sign(request, bucket, key, CONTENT_TYPE) == null) throw new IOException("can't sign");
		HttpResponse response = PingMeApplication.getApplication().getHttpClient().execute(request);
		// The body is read out so the connection goes back to the shared client's pool.
		if (response.getEntity() != null) response.getEntity().consumeContent();
		return response.getStatusLine().getStatusCode();
	}

	public HttpUriRequest get(String bucket, String key, Map<String, String> headers) {
		// Headers are added before signing so any x-amz- ones among them are covered by the
		// signature.
		return sign(withHeaders(new HttpGet(ENDPOINT + resource(bucket, key)), headers), bucket, key, null);
	}

	public HttpUriRequest delete(String bucket, String key, Map<String, String> headers) {
		return sign(withHeaders(new HttpDelete(ENDPOINT + resource(bucket, key)), headers), bucket, key, null);
	}

	private HttpRequestBase withHeaders(HttpRequestBase request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		return request;
	}

	private HttpRequestBase sign(HttpRequestBase request, String bucket, String key, String contentType) {
		// A new formatter per call, since SimpleDateFormat is not safe to share across threads;
		// Locale.US keeps day and month names in English.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		// setHeader replaces any Date header the caller passed, so the signed date and the sent
		// date are the same.
		request.setHeader("Date", date);
		TreeMap<String, String> amzHeaders = new TreeMap<String, String>();
		for (Header header : request.getAllHeaders()) {
			// Names are lowercased and the TreeMap sorts them; repeated names are joined, so
			// X-Amz-Meta-Tag: a and x-amz-meta-tag: b sign as "x-amz-meta-tag:a,b".
			String name = header.getName().toLowerCase(Locale.US);
			if (name.startsWith("x-amz-")) {
				String before = amzHeaders.get(name);
				amzHeaders.put(name, before == null ? header.getValue() : before + "," + header.getValue());
			}
		}
		// Verb, then an empty content-hash line. A GET thus signs "GET\n\n\n<date>\n/bucket/key".
		StringBuilder toSign = new StringBuilder(request.getMethod()).append("\n\n");
		toSign.append(contentType == null ? "" : contentType).append("\n").append(date).append("\n");
		for (Map.Entry<String, String> entry : amzHeaders.entrySet()) {
			toSign.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
		}
		toSign.append(resource(bucket, key));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(awsSecretAccessKey.getBytes("UTF-8"), "HmacSHA1"));
			// NO_WRAP keeps the Base64 signature on one line, as a header value needs.
			String signature = Base64.encodeToString(mac.doFinal(toSign.toString().getBytes("UTF-8")), Base64.NO_WRAP);
			request.setHeader("Authorization", "AWS " + awsAccessKeyId + ":" + signature);
			return request;
		} catch (Exception e) {
			// no key stored yet
			return null;
		}
	}

	/**
	 * "/bucket/key" with each key segment URL-encoded; the slashes of the key stay.
	 */
	private static String resource(String bucket, String key) {
		StringBuilder path = new StringBuilder("/").append(bucket);
		try {
			// The -1 limit keeps trailing empty segments, so "a/" stays "/bucket/a/". URLEncoder
			// form-encodes, so "+" is turned back into %20, "*" into %2A and "~" left bare: "my
			// photo*.jpg" becomes "my%20photo%2A.jpg".
			for (String segment : key.split("/", -1)) {
				path.append("/").append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return path.toString();
	}
}
