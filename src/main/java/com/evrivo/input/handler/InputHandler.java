/*
 * Contract each input method implements: whether it can be offered, how it starts, and which
 * SearchType it represents.
 */
package com.evrivo.input.handler;

import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;

public interface InputHandler {

	public boolean isAvailable();
	
	public void activate(InputRequest request);
	
	public SearchType getType();

}
