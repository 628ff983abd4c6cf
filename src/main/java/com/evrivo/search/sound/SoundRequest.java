/*
 * Holds one sound request's parameter builder, which SoundPlayer reads directly.
 */
package com.evrivo.search.sound;

public class SoundRequest {

	SoundRequestBuilder builder;

	public SoundRequest(SoundRequestBuilder builder) {
		this.builder = builder;
	}
}
