/*
 * isAllowed keeps no state and returns true on every call.
 */
package com.mr.crazy.rivaljo2019;

/**
 * The gate that downloads and deletes ask. Nothing in this code sets a policy, so it allows.
 */
final class CacheNetworkPolicy {
	private CacheNetworkPolicy() {
	}

	static boolean isAllowed() {
		return true;
	}
}
