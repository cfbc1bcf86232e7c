package com.bpi.pa.client;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor's licence and purchase client, which is not available here. It is a
 * licence server that always refuses: a purchase request is answered unpaid, and getStatus()
 * stays 0 (not purchased) whatever happens. No key, setting or date changes that.
 */
public class LicenseClient {
	private MIDlet midlet;
	private int status = 0;

	public LicenseClient() {
	}

	public void start(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void close() {
		midlet = null;
	}

	/** 0 = not purchased; this stand-in never reports anything else. */
	public int getStatus() {
		return status;
	}

	/** The request reaches the stand-in and is refused: the status stays unpaid. */
	public void requestPurchase() {
		System.out.println("LicenseClient: purchase request refused (unpaid)");
		status = 0;
	}
}
