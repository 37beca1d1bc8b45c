// Stand-in for the carrier's licence server (NAMCO-MRC-URL), which can't be had here.
// It reads the MIDlet's request (Func, iid, iid1) and always refuses: it never answers
// valid or valid1. Its refusal is its own setting: expired, canceled or any other word.
// Start: java stubs/LicenceServer.java [port] [refusal]   (defaults: 8087 invalid)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenceServer {

	public static HttpServer start(int port, final String refusal) throws Exception {
		if (refusal.startsWith("valid")) {
			throw new IllegalArgumentException("the licence stand-in only refuses");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			System.out.println("licence request: " + query);
			String body = "status=" + refusal + " date=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\n";
			byte[] bytes = body.getBytes("US-ASCII");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
		String refusal = args.length > 1 ? args[1] : "invalid";
		start(port, refusal);
		System.out.println("licence stand-in on 127.0.0.1:" + port + ", answering " + refusal);
	}
}
