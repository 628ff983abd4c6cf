/*
 * Parses inline XML answers with SerialResponseV4, without Robolectric, and checks how the status,
 * the reject reason and the date attributes are read.
 */
package com.evrivo.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SerialResponseV4Test {
	private static SerialResponseV4 parse(String xml) throws Exception {
		return (SerialResponseV4) new SerialResponseV4().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsStatusReasonAndDates() throws Exception {
		SerialResponseV4 r = parse("<response><serial num=\"12\" status=\"rejected\" reject_reason=\"usage_period_expired\""
				+ " activate_not_after=\"2026-01-01\" valid_until=\"2026-06-30\" today=\"2026-12-12\"/></response>");
		// Attribute values in lower case with underscores map onto the enum names, for example
		// "usage_period_expired" to USAGE_PERIOD_EXPIRED.
		assertEquals(SerialResponseV4.Status.REJECTED, r.getStatus());
		assertEquals(SerialResponseV4.RejectReason.USAGE_PERIOD_EXPIRED, r.getRejectReason());
		assertEquals("2026-01-01", r.getActivateNotAfter());
		assertEquals("2026-06-30", r.getValidUntil());
		// A serial element without an error element leaves the response not loaded.
		assertFalse(r.isLoaded());
	}

	@Test
	public void acceptedSerialKeepsDefaultReason() throws Exception {
		SerialResponseV4 r = parse("<response><serial num=\"7\" status=\"accepted\"/></response>");
		assertEquals(SerialResponseV4.Status.ACCEPTED, r.getStatus());
		// Without reject_reason the reason stays INVALID, even for an accepted serial.
		assertEquals(SerialResponseV4.RejectReason.INVALID, r.getRejectReason());
	}
}
