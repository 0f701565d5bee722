// Stand-in for xUtils' RequestParams (not the library): body parameters, sent as multipart/form-data.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	/** Writes the parameters as the multipart/form-data body of conn. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		// The body is always multipart here, even with only text values; xUtils sends text-only
		// body parameters as application/x-www-form-urlencoded and uses multipart only once a file
		// is added.
		String boundary = "----RequestParams" + System.nanoTime();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, Object> param : bodyParams.entrySet()) {
				Object value = param.getValue();
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\""
						+ (value instanceof File ? "; filename=\"" + ((File) value).getName()
								+ "\"\r\nContent-Type: application/octet-stream"
								: "\r\nContent-Type: text/plain; charset=UTF-8")
						+ "\r\n\r\n";
				out.write(head.getBytes("UTF-8"));
				if (value instanceof File) {
					try (InputStream in = new FileInputStream((File) value)) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
						}
					}
				} else {
					out.write(String.valueOf(value).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
	}
}
