/*
 * Parses V5 responses exactly like V4, through the inherited parse and fields.
 */
package com.evrivo.activation;

public class SerialResponseV5 extends SerialResponseV4 {
}
