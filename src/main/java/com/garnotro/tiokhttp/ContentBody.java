/*
 * Describes a body part that streams itself to an OutputStream and reports its filename, MIME
 * parts, charset, encoding and length.
 */
package com.garnotro.tiokhttp;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {
	String getFilename();
	void writeTo(OutputStream out) throws IOException;
	String getMimeType();
	String getTransferEncoding();
	String getCharset();
	String getSubType();
	String getMediaType();
	long getContentLength();
}
