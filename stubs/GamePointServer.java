import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server: takes the record the game POSTs to /gamepoint/uploaddoc.jsp,
 * either through the gateway (with an X-Online-Host header naming the server) or directly, keeps
 * it in memory and answers with an "id" header: the count of kept records and the CRC-32 of the
 * body. It closes each connection after answering, so that the host keeps none open to a
 * stopped server.
 * Usage: java GamePointServer PORT
 */
public class GamePointServer {

	public final List<byte[]> records = new ArrayList<>();
	public String lastId;
	private final HttpServer server;

	public GamePointServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/gamepoint/uploaddoc.jsp", this::upload);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(405, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		CRC32 crc = new CRC32();
		crc.update(body.toByteArray());
		String id;
		synchronized (this) {
			records.add(body.toByteArray());
			id = records.size() + "-" + Long.toHexString(crc.getValue());
			lastId = id;
		}
		String gateway = ex.getRequestHeaders().getFirst("X-Online-Host");
		System.out.println("game-point server: kept record " + id + ", " + body.size() + " bytes, "
				+ (gateway == null ? "direct" : "through the gateway for " + gateway));
		ex.getResponseHeaders().set("id", id);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(200, -1);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		new GamePointServer(Integer.parseInt(args[0]));
		System.out.println("game-point server stand-in on port " + args[0]);
	}
}
