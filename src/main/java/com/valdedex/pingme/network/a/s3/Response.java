/*
 * Stores an HttpURLConnection without opening or reading it; the constructor declares IOException
 * but only assigns the field.
 */
package com.valdedex.pingme.network.a.s3;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Response {
	public HttpURLConnection connection;

	public Response(HttpURLConnection connection) throws IOException {
		this.connection = connection;
	}
}
