// Stand-in for xUtils' HttpException (not the library): an HTTP status or I/O failure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(Throwable cause) {
		super(cause);
	}
}
