// Stand-in for xUtils 2's HttpRequest: the request methods HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only POST, unlike xUtils, whose HttpMethod also has GET, PUT, DELETE and others.
		 */
		POST
	}
}
