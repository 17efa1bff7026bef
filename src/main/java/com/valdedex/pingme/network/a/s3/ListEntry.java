/*
 * Mutable holder for one listed object's key, timestamp, tag, size, storage class and owner;
 * toString returns only the key.
 */
package com.valdedex.pingme.network.a.s3;

import java.util.Date;

public class ListEntry {
		public String key;
		public Date lastModified;
		public String eTag;
		public long size;
		public String storageClass;
		public Owner owner;

		@Override
		public String toString() {
			return key;
		}
}
