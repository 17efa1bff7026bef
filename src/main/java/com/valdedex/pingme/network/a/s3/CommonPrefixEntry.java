/*
 * Plain holder for a single prefix value of a listing result, with no behavior.
 */
package com.valdedex.pingme.network.a.s3;

public class CommonPrefixEntry {
		public String prefix;
}
