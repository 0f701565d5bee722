// Stand-in for the payment service behind PayUtil (no real payment): it always answers unpaid.
package com.f.billing;

public class PayService {

	/** The service PayUtil asks; only test code puts another one here. */
	public static PayService current = new PayService();

	public boolean pay(String price) {
		return false;
	}
}
