/*
 * Names each outcome of CrossSiteRequestPolicy.evaluate with a fixed allowed flag; only
 * UNTRUSTED_ORIGIN and OPAQUE_ORIGIN are false. The filter keeps one counter per verdict except
 * SAFE_METHOD.
 */
package com.dravanix.server.security.crosssite;

/**
 * Result of the cross-site request evaluation. Verdicts that are not allowed are logged,
 * and rejected with 403 for sessions that are not logged in when enforcement is active.
 */
public enum CrossSiteVerdict {

	/** HTTP safe method: read only in HTTP semantics, therefore always allowed */
	SAFE_METHOD(true),

	/** {@code Sec-Fetch-Site: same-origin}: comes from the same origin */
	SAME_ORIGIN(true),

	/** {@code Sec-Fetch-Site: none}: user gesture (typed URL, bookmark, navigation start), not attacker controlled */
	USER_INITIATED(true),

	/** Neither {@code Sec-Fetch-Site} nor {@code Origin}:
	 * browser context missing (old browser or non browser client) */
	NO_BROWSER_CONTEXT(true),

	/** Cross-site, {@code Origin} on the configured allow list */
	TRUSTED_ORIGIN(true),

	/** Cross-site, {@code Origin} missing or unknown */
	UNTRUSTED_ORIGIN(false),

	/** Cross-site with opaque origin ({@code Origin: null}, e.g. sandboxed iframes) */
	OPAQUE_ORIGIN(false);

	private final boolean allowed;

	CrossSiteVerdict(boolean allowed) {
		this.allowed = allowed;
	}

	/**
	 * Read by the filter to decide between passing a request on and logging or rejecting it; a new
	 * constant must choose its flag in its constructor argument.
	 */
	public boolean allowed() {
		return allowed;
	}
}
