/*
 * Pairs an object's raw bytes with an untyped metadata map, keeping both references exactly as
 * passed in.
 */
package com.valdedex.pingme.network.a.s3;

import java.util.Map;

public class S3Object {

	public byte[] data;
	public Map metadata;

	public S3Object(byte[] data, Map metadata) {
		this.data = data;
		this.metadata = metadata;
	}
}
