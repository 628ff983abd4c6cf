/*
 * Reads an XML license response with a pull parser, taking fields from the attributes of each
 * serial element and stopping at the first error element. Status and reject reason keep their
 * defaults unless the response names them, so a response without a status reads as rejected.
 */
package com.evrivo.activation;

import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SerialResponseV4 implements ResponseParser {
	public enum Status {
		ACCEPTED,
		REJECTED
	}
	
	public enum RejectReason {
		INVALID,
		ACTIVATION_PERIOD_EXPIRED,
		USAGE_PERIOD_EXPIRED,
		MAX_USERS_EXCEEDED,
		BLOCKED,
		PLATFORM_NOT_ALLOWED
	}
	
	private int serialNumber;
	/**
	 * REJECTED with reason INVALID until a serial element says otherwise.
	 */
	private Status status = Status.REJECTED;
	private RejectReason rejectReason = RejectReason.INVALID;
	private String activateNotAfter;
	private String validUntil;
	private String today;
	private boolean loaded;

	public ResponseParser parse(InputStream in) throws Exception {
		 XmlPullParser parser =  XmlPullParserFactory.newInstance().newPullParser();
		 parser.setInput(in, "utf-8");
		 int eventType;
		 // Each serial element overwrites the earlier values; a later error element ends parsing
		 // early.
		 while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT){
			 if(eventType == XmlPullParser.START_TAG){
				 String name = parser.getName();
				 if("serial".equals(name)){
					 String numberString = parser.getAttributeValue(null, "num");
					 String statusString = parser.getAttributeValue(null, "status");
					 String rejectReasonString = parser.getAttributeValue(null, "reject_reason");
					 String notAfterString = parser.getAttributeValue(null, "activate_not_after");
					 String validUntilString = parser.getAttributeValue(null, "valid_until");
					 String todayString = parser.getAttributeValue(null, "today");
					 // A missing or non-numeric num throws NumberFormatException out of parse,
					 // which ActivationClient reports as UNKNOWN.
					 setSerialNumber(Integer.valueOf(numberString));
					 // Values match constants case-insensitively, e.g. usage_period_expired
					 // becomes USAGE_PERIOD_EXPIRED; an unknown value throws
					 // IllegalArgumentException.
					 if (statusString != null) setStatus(Status.valueOf(statusString.toUpperCase(Locale.ENGLISH)));
					 if (rejectReasonString != null) setRejectReason(RejectReason.valueOf(rejectReasonString.toUpperCase(Locale.ENGLISH)));
					 // Dates stay raw strings, and null when the attribute is absent.
					 setActivateNotAfter(notAfterString);
					 setValidUntil(validUntilString);
					 setToday(todayString);
				 } else if("error".equals(name)){
					 // the flag is only set when the response carries an error element
					 setLoaded(true);
					 return this;
				 }
			 }
		 }
		
		// Reached at the end of the document with loaded still false.
		return this;
	}

	public Status getStatus() {
		return this.status;
	}
	
	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setActivateNotAfter(String date) {
		this.activateNotAfter = date;
	}

	public void setRejectReason(RejectReason reason) {
		this.rejectReason = reason;
	}

	public void setLoaded(boolean b) {
		this.loaded = b;
	}

	public RejectReason getRejectReason() {
		return this.rejectReason;
	}

	public void setValidUntil(String date) {
		this.validUntil = date;
	}

	public String getActivateNotAfter() {
		return this.activateNotAfter;
	}

	public void setToday(String date) {
		this.today = date;
	}

	public String getValidUntil() {
		return this.validUntil;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
}
