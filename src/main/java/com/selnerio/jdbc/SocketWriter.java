/*
 * Writer that sends text over a plain socket to the host and port of a URL and connects once when
 * built. While unconnected, each write, flush or close drops its data and tries to reconnect only
 * when the retry counter's low 8 bits are zero. So after a failure the next call retries, and then
 * every 256th.
 */
package com.selnerio.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

final class SocketWriter extends Writer {
	private Socket socket = null;
	private String host;
	private int port;
	private OutputStream out;
	private PrintWriter writer;
        private int retries = 0;
	
	SocketWriter(String url) throws URISyntaxException {
		URI uri = new URI(url);
		host = uri.getHost();
		// URI.getPort gives -1 when the URL has no port; the Socket constructor then throws, which
		// connect catches.
		port = uri.getPort();
		connect();
	}
	
	/**
	 * On failure writer stays null, so later calls drop their data instead of throwing.
	 */
	private void connect() {
		try {
			socket = new Socket(host, port);
			out = socket.getOutputStream();
			writer = new PrintWriter(out);
                        // Resetting the counter means the next failure retries on its first
                        // following call.
                        retries = 0;
		} catch (Exception e) {
			writer = null;
			System.err.println("Socket connect error: " + e.getMessage());
		}
	}
	
	public final synchronized void close() {
		if (writer != null) {
			writer.close();
		} else {
                        // Masking with 0xff makes a connect attempt happen once per 256 calls,
                        // even after the counter wraps past the int range.
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}
	
	public final synchronized void flush() {
		if (writer != null) {
			writer.flush();
		} else {
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}
	
	public final synchronized void write(char[] b, int off, int len) {
		if (writer != null) {
			writer.write(b, off, len);
		} else {
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}

}
