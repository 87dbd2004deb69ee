/*
 * A plain holder that is filled from LicenseManager's verification success before allow is
 * reported.
 */
package com.htc.store.licensing;

/**
 * The fields of a verified licence.
 */
public class ResponseData {
	public long issueTime;
	public long expirationTime;
	public int latestVersion;
	public boolean updateRequired;
}
