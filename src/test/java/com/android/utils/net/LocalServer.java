/*
 * Serves a fixed byte pattern over HTTP on a port the system picks (port 0), read back through
 * port() and url(). Each request's headers are recorded before it is answered. Handlers run on a
 * cached thread pool, so overlapping requests are served at once, and stop(0) ends the server
 * without a grace period.
 */
package com.android.utils.net;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The tests' HTTP server on 127.0.0.1: every path serves data with Range support, but /error
 * answers 500, /moved redirects to https and /upload echoes the body.
 */
public class LocalServer implements HttpHandler {
	public final byte[] data;
	/** The requests seen, each as its headers. */
	public final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());
	private final HttpServer mServer;

	public LocalServer(int size) throws Exception {
		data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Multiplying by 31 alone repeats every 256 bytes; adding i / 256 shifts each block.
			// So i = 0 gives 0 and i = 256 gives 7937, stored as 1, and bytes read at an offset of
			// whole blocks still differ.
			data[i] = (byte) (i * 31 + i / 256);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			requests.add(exchange.getRequestHeaders());
			String path = exchange.getRequestURI().getPath();
			OutputStream out = exchange.getResponseBody();
			if (path.equals("/error")) {
				// A response length of -1 sends the status with no body.
				exchange.sendResponseHeaders(500, -1);
			} else if (path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", "https://127.0.0.1/file");
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/upload")) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				exchange.sendResponseHeaders(200, body.size());
				body.writeTo(out);
			} else {
				String range = exchange.getRequestHeaders().getFirst("Range");
				int start = 0, end = data.length - 1;
				if (range != null) {
					// "bytes=1000-" splits to a single element, because split drops the trailing
					// empty string, so end stays at the last byte. An explicit end beyond the data
					// is clamped.
					String[] bounds = range.substring("bytes=".length()).split("-");
					start = Integer.parseInt(bounds[0]);
					if (bounds.length > 1) {
						end = Math.min(end, Integer.parseInt(bounds[1]));
					}
					exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
				}
				// With a Range the status is 206 and the body runs from start to end inclusive;
				// for example, bytes=1000- on 3000 bytes sends 2000.
				exchange.sendResponseHeaders(range == null ? 200 : 206, end + 1 - start);
				out.write(data, start, end + 1 - start);
			}
			out.close();
		} catch (Exception e) {
			// Any failure, such as a malformed Range, closes the exchange, so the client sees the
			// connection end without a complete response.
			exchange.close();
		}
	}
}
