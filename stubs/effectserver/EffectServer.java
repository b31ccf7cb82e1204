// Replacement for the remote effect server: a small HTTP server on this machine (JDK only). For frame N
// it draws a border in N's colour over the edges of the picture it is sent, keeps the picture inside,
// keeps the result and serves it. Thumbnails are frame N drawn on a plain sample.
//   GET  /thumb/N           the thumbnail of frame N (PNG)
//   POST /frame/N?key=K     the picture as the body; answers the result's URL, base/result/T.png
//   GET  /fetch?key=K&ts=T  answers the URL of result T, or nothing while it is not there
//   GET  /result/T.png      result T (PNG)
package effectserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class EffectServer {

	private static final Map<String, byte[]> results = new ConcurrentHashMap<String, byte[]>();
	private static final AtomicLong lastTimestamp = new AtomicLong();
	private static String base;

	/** Starts the server on the port of baseUrl, unless one already listens there. */
	public static synchronized void start(String baseUrl) throws IOException {
		if (base != null) {
			return;
		}
		base = baseUrl;
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", new URL(baseUrl).getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", EffectServer::handle);
		server.start();
	}

	public static int frameColor(int frame) {
		return Color.HSBtoRGB((frame * 0.618034f) % 1f, 0.8f, 0.9f);
	}

	static BufferedImage drawFrame(BufferedImage picture, int frame) {
		int w = picture.getWidth(), h = picture.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(picture, 0, 0, null);
		int t = Math.max(2, Math.min(w, h) / 12);
		g.setColor(new Color(frameColor(frame)));
		g.fillRect(0, 0, w, t);
		g.fillRect(0, h - t, w, t);
		g.fillRect(0, 0, t, h);
		g.fillRect(w - t, 0, t, h);
		g.dispose();
		return out;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] answer;
		try {
			if (path.startsWith("/thumb/")) {
				BufferedImage sample = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = sample.createGraphics();
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(0, 0, 120, 120);
				g.dispose();
				answer = png(drawFrame(sample, Integer.parseInt(name)));
			} else if (path.startsWith("/frame/")) {
				BufferedImage picture = ImageIO.read(exchange.getRequestBody());
				String ts = String.valueOf(lastTimestamp.accumulateAndGet(System.currentTimeMillis(),
						(last, now) -> Math.max(last + 1, now)));
				results.put(ts, png(drawFrame(picture, Integer.parseInt(name))));
				answer = (base + "result/" + ts + ".png").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/fetch")) {
				String ts = exchange.getRequestURI().getQuery().replaceAll(".*ts=(\\d+).*", "$1");
				answer = (results.containsKey(ts) ? base + "result/" + ts + ".png" : "")
						.getBytes(StandardCharsets.UTF_8);
			} else {
				answer = results.get(name.replace(".png", ""));
			}
		} catch (RuntimeException e) {
			answer = null;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
