// Stand-in for the payment service behind PayUtil (no real payment): every payment is unpaid unless a test sets paid.
package com.f.billing;

public class PayService {

	/** Set only by tests; nothing in the app sets it. */
	public static boolean paid;

	public static boolean pay(String price) {
		return paid;
	}
}
