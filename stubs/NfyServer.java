// Stand-in for the notification server (not the vendor's server): a small HTTP server on this
// machine for the protocol that HttpSender writes. It keeps the registered sources in memory and,
// instead of sending mail, prints each mail or record it would send or keep, one block a request.
// Start: java stubs/NfyServer.java [port]   (port 8780 by default, 0 for any free one)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class NfyServer {
	static final String SEP = "<Asp_eV4G7/>";
	static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	record Src(String appGuid, String tag, int thdSecs, int excFmSecs, int excToSecs, List<String> mails) {}

	static final Map<Integer, Src> srcs = new HashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8780), 0);
		srv.createContext("/", NfyServer::handle);
		srv.start();
		out.println("NfyServer listening on http://127.0.0.1:" + srv.getAddress().getPort() + "/");
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String rsp;
		try {
			rsp = process(body);
		} catch (RuntimeException e) {
			rsp = "NG " + e;
		}
		byte[] b = rsp.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static synchronized String process(String body) {
		String[] p = body.split(SEP, -1);
		if (p.length < 5 || !p[0].equals("ACCK")) return "NG bad request";
		if (!sha256(p[1] + p[2]).equals(p[3])) return "NG bad hash";
		int srcId = Integer.parseInt(p[1]);
		String cmd = p[4];
		List<String> a = Arrays.asList(p).subList(5, p.length);
		Src src = srcs.get(srcId);
		switch (cmd) {
			case "reg_src" -> {
				if (srcId == 0) srcId = srcs.keySet().stream().max(Integer::compare).orElse(0) + 1;
				src = new Src(a.get(0), a.get(1), Integer.parseInt(a.get(2)), Integer.parseInt(a.get(3)),
						Integer.parseInt(a.get(4)), new ArrayList<>(a.subList(5, a.size())));
				srcs.put(srcId, src);
				block("source " + srcId + " registered", src.toString());
				return "OK\n" + srcId;
			}
			case "del_src" -> {
				srcs.values().removeIf(s -> s.appGuid().equals(a.get(0)));
				block("source " + srcId + " deleted", "appGuid: " + a.get(0));
			}
			case "send_mail" -> block("mail", "To: " + a.get(0) + "\nSubject: " + a.get(1) + "\n\n" + a.get(2));
			case "nfy" -> {
				String warn = a.size() > 2 ? "\nX-Warn: " + a.get(2).replace("warn:", "") : "";
				String to = src == null ? "(no source " + srcId + ")" : String.join(", ", src.mails());
				block("mail", "To: " + to + "\nSubject: " + a.get(0) + warn + "\n\n" + a.get(1));
			}
			case "hb" -> block("heartbeat of source " + srcId, "last moved: " + a.get(0) + "\nbattery: " + a.get(1) + "%");
			case "msg" -> block("log of source " + srcId, a.get(0));
			default -> { return "NG unknown command: " + cmd; }
		}
		return "OK";
	}

	static void block(String head, String text) {
		out.println("--- " + head + "\n" + text + "\n---");
	}

	static String sha256(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
