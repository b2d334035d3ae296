package com.privavik.pulse2.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamServices {

	/**
	 * Copies to the end of the input and returns the number of bytes copied. Neither stream is
	 * closed.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
