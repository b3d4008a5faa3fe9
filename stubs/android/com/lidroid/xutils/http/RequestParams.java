// Stand-in for xUtils 2's RequestParams: the query-string and body parameters (texts or files) of one request.
package com.lidroid.xutils.http;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * No headers or raw body entity can be set, unlike the xUtils RequestParams, which has addHeader
 * and setBodyEntity.
 */
public class RequestParams {
	private final List<Object[]> mQuery = new ArrayList<Object[]>();
	private final List<Object[]> mBody = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		mQuery.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		mBody.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		mBody.add(new Object[] { name, file });
	}

	/** The url with the query parameters appended. */
	public String url(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		form(sb, mQuery);
		return sb.length() == 0 ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + sb;
	}

	/** Writes the body: multipart/form-data when a file is among the parameters, else a url-encoded form. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		boolean multipart = false;
		for (Object[] p : mBody)
			multipart |= p[1] instanceof File;
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			form(sb, mBody);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			return;
		}
		String boundary = "----RequestParams" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Object[] p : mBody) {
			StringBuilder head = new StringBuilder("--").append(boundary)
					.append("\r\nContent-Disposition: form-data; name=\"").append(p[0]).append('"');
			if (p[1] instanceof File)
				head.append("; filename=\"").append(((File) p[1]).getName())
						.append("\"\r\nContent-Type: application/octet-stream");
			out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
			if (p[1] instanceof File) {
				Files.copy((File) p[1], out);
			} else if (p[1] != null) {
				out.write(p[1].toString().getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static void form(StringBuilder sb, List<Object[]> params) throws IOException {
		for (Object[] p : params) {
			if (p[1] instanceof File)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
					.append(p[1] == null ? "" : URLEncoder.encode(p[1].toString(), "UTF-8"));
		}
	}
}
