/*
 * Stand-in for SpigotMC's update endpoint, https://api.spigotmc.org/legacy/update.php?resource=<id>.
 * It listens as an HTTPS proxy: for CONNECT to api.spigotmc.org:443 it answers the TLS session itself,
 * with a certificate for that host from a keystore made by the JDK's keytool (made when missing; it
 * serves as the client's trust store too), and answers with the version that it holds for the
 * resource, or 404. Other hosts are refused. Arguments: port, keystore, then resource=version pairs.
 */
package stub.spigotmc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UpdateServer implements Runnable {

	private static final String HOST = "api.spigotmc.org";
	private static final String PASSWORD = "changeit";
	private final Map<String, String> versions = new HashMap<>();
	private final ServerSocket serverSocket;
	private final SSLSocketFactory tls;

	public UpdateServer(String... args) throws IOException, GeneralSecurityException, InterruptedException {
		File keystore = new File(args[1]);
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity",
					"3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass",
					PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			versions.put(pair[0], pair[1]);
		}
		serverSocket = new ServerSocket(Integer.parseInt(args[0]));
	}

	public static void main(String[] args) throws Exception {
		new UpdateServer(args).run();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				String[] connect = readHead(socket.getInputStream()).split(" ");
				if (connect.length < 2 || !connect[0].equals("CONNECT") || !connect[1].equals(HOST + ":443")) {
					socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					continue;
				}
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				try (SSLSocket session = (SSLSocket) tls.createSocket(socket, HOST, 443, false)) {
					session.setUseClientMode(false);
					String[] request = readHead(session.getInputStream()).split(" ");
					String prefix = "/legacy/update.php?resource=";
					String version = request.length > 1 && request[1].startsWith(prefix) ? versions.get(request[1].substring(prefix.length())) : null;
					String status = version == null ? "404 Not Found" : "200 OK";
					String body = version == null ? "" : version;
					OutputStream out = session.getOutputStream();
					out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
							+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				System.out.println("[SpigotMC stand-in] " + e);
			}
		}
	}

	/**
	 * Reads a request's head up to the blank line, and gives its first line.
	 */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			String text = head.toString("UTF-8");
			if (text.endsWith("\r\n\r\n")) return text.split("\r\n")[0];
		}
		return "";
	}
}
