/*
 * A stand-in for the station's stream server, which can't be had here. It serves one stream at
 * MRadio's stream address, http://localhost:8000/stream: the bytes of an audio file, over and over,
 * and, to a client that asks with "Icy-MetaData: 1", ICY metadata after every icy-metaint bytes
 * carrying the titles it is given, in turn, a new one every given number of seconds.
 *
 * Start it with: java stubs/station/StationServer.java AUDIO_FILE SECONDS TITLE [TITLE ...]
 */
package station;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class StationServer implements Closeable {
	static final int PORT = 8000;
	static final int META_INT = 8192;

	private final ServerSocket serverSocket;
	private final byte[] audio;
	private final long millisPerTitle;
	private final String[] titles;
	private final long startMillis = System.currentTimeMillis();
	private final Thread acceptor = new Thread(this::accept);

	public StationServer(byte[] audio, int secondsPerTitle, String... titles) throws IOException {
		this.audio = audio;
		this.millisPerTitle = secondsPerTitle * 1000L;
		this.titles = titles;
		serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		acceptor.start();
	}

	public static void main(String[] args) throws IOException {
		new StationServer(Files.readAllBytes(Paths.get(args[0])), Integer.parseInt(args[1]),
				Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Serving http://localhost:" + PORT + "/stream");
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		// The port is free again only once the accepting thread has left accept().
		try {
			acceptor.join();
		} catch (InterruptedException exc) {
			Thread.currentThread().interrupt();
		}
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				Thread client = new Thread(() -> serve(socket));
				client.setDaemon(true);
				client.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = reader.readLine();
			boolean metadata = false;
			for (String line; (line = reader.readLine()) != null && !line.isEmpty();) {
				metadata |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
			}
			OutputStream out = socket.getOutputStream();
			if (request == null || !request.startsWith("GET /stream ")) {
				out.write(ascii("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"));
				return;
			}
			out.write(ascii("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
					+ (metadata ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n"));
			for (int position = 0;;) {
				for (int left = META_INT; left > 0;) {
					int count = Math.min(left, audio.length - position);
					out.write(audio, position, count);
					position = (position + count) % audio.length;
					left -= count;
				}
				if (metadata) {
					out.write(metadataBlock());
				}
			}
		} catch (IOException clientGone) {
			// The client hung up: this stream ends.
		}
	}

	/** A length byte, then StreamTitle='...'; padded with zeros to that many times 16 bytes. */
	private byte[] metadataBlock() {
		int index = (int) ((System.currentTimeMillis() - startMillis) / millisPerTitle % titles.length);
		byte[] text = ("StreamTitle='" + titles[index] + "';").getBytes(StandardCharsets.UTF_8);
		int sixteens = (text.length + 15) / 16;
		byte[] block = new byte[1 + sixteens * 16];
		block[0] = (byte) sixteens;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
