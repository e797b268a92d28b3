/*
 * Read-only JSON holder for four values. The constructor's @JsonProperty parameter names let
 * Jackson deserialize through it, and the annotated fields let it serialize without setters.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class KasData {
	@JsonProperty
	private String link;
	@JsonProperty
	private String k;
	@JsonProperty
	private String hash;
	@JsonProperty
	private long size;

	public KasData(@JsonProperty("link") String link, @JsonProperty("k") String k, @JsonProperty("hash") String hash,
			@JsonProperty("size") long size) {
		this.link = link;
		this.k = k;
		this.hash = hash;
		this.size = size;
	}

	public String getLink() {
		return link;
	}

	public String getK() {
		return k;
	}

	public String getHash() {
		return hash;
	}

	public long getSize() {
		return size;
	}

}
