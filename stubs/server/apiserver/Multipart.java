/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.nio.charset.StandardCharsets;

/** The one file part of a multipart/form-data body: its field name, file name and bytes. */
public class Multipart {
	String name;
	String fileName;
	byte[] content;

	static Multipart parse(byte[] body, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		int headerEnd = text.indexOf("\r\n\r\n", start);
		int end = text.indexOf("\r\n" + boundary, headerEnd);
		if (start < 0 || headerEnd < 0 || end < 0) {
			return null;
		}
		Multipart part = new Multipart();
		String headers = text.substring(start, headerEnd);
		part.name = attribute(headers, "name");
		part.fileName = attribute(headers, "filename");
		part.content = new byte[end - headerEnd - 4];
		System.arraycopy(body, headerEnd + 4, part.content, 0, part.content.length);
		return part;
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return "";
		}
		int from = i + key.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}
}
