/*
 * Implementations may be called on a worker thread, since _LicenseChecker reports replies from its
 * executor.
 */
package com.htc.store.licensing;

/**
 * Result of a licence check: allowed, denied with a negative deny code, or failed with an
 * application error code.
 */
public interface LicenseCheckerCallback {

	void allow();

	void deny(int errorCode);

	void applicationError(int errorCode);
}
