package com.draleza.t5s.util;

/**
 * Told when a T5Sync fetch has finished, success false when it failed.
 */
public interface SyncCallback {
	/**
	 * Every registered callback is told after each syncFixtures or fetchFixture answer.
	 */
	void onSyncComplete(boolean success);
}
