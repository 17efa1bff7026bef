/*
 * Plain holder for an owner's id and display name, referenced by ListEntry.
 */
package com.valdedex.pingme.network.a.s3;

public class Owner {
	public String id;
	public String displayName;
}
