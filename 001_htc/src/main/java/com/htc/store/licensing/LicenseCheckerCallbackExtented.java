/*
 * Adds an allow variant that carries the verified licence's ResponseData fields.
 */
package com.htc.store.licensing;

/**
 * A LicenseCheckerCallback that also takes the data of the allowed licence.
 */
public interface LicenseCheckerCallbackExtented extends LicenseCheckerCallback {

	void allow(ResponseData data);
}
