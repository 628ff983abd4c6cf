/*
 * Adds no members; it behaves exactly as SerialResponseV4.
 */
package com.evrivo.activation;

public class SerialResponseV3 extends SerialResponseV4 {
}
