package com.evrivo.branding;

/**
 * Marks a brand whose products come with the irregular-verbs screen.
 */
public interface IrrVerbsBranding {
}
