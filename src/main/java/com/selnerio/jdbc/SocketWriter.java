package com.selnerio.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

final class SocketWriter extends Writer {
	private Socket s = null;
	private String host;
	private int port;
	private OutputStream out;
	private PrintWriter p;
        private int retries = 0;
	
	SocketWriter(String url) throws URISyntaxException {
		URI uri = new URI(url);
		host = uri.getHost();
		port = uri.getPort();
		connect();
	}
	
	/**
	 * On failure p stays null, so later calls drop their data instead of throwing.
	 */
	private void connect() {
		try {
			s = new Socket(host, port);
			out = s.getOutputStream();
			p = new PrintWriter(out);
                        retries = 0;
		} catch (Exception e) {
			p = null;
			System.err.println("Socket connect error: " + e.getMessage());
		}
	}
	
	public final synchronized void close() {
		if (p != null) {
			p.close();
		} else {
                        // Retries on the first call after a failure, then every 256th call, since
                        // (retries & 0xff) cycles through 0..255; success resets the count.
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}
	
	public final synchronized void flush() {
		if (p != null) {
			p.flush();
		} else {
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}
	
	public final synchronized void write(char[] b, int off, int len) {
		if (p != null) {
			p.write(b, off, len);
		} else {
                        if ((retries++ & 0xff) == 0) {
                          connect();
                        }
                }
	}

}
