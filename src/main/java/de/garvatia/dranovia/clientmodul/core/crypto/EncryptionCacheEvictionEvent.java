/*
 * Immutable event that carries a single string key, set at construction.
 */
package de.garvatia.dranovia.clientmodul.core.crypto;

public class EncryptionCacheEvictionEvent {

	private final String key;

	public EncryptionCacheEvictionEvent(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
