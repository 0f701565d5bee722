// Stand-in for xUtils' HttpRequest (not the library): the request methods the app names.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
