/*
 * Reports, for an integer service id, whether that service is available.
 */
package com.evrivo.jni.engine;

public interface ServiceAvailability {

	public boolean isAvailable(int serviceId);

}
