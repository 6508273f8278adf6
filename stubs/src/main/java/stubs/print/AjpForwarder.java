/*
 * Part of the print server stand-in (PrintServerStandIn): its front web server's pass-on of a
 * request to a servlet container's AJP/1.3 connector on this machine, as the product's web server
 * passes /iprintmanage/ to the management service's AJP connector. One request per connection:
 * the forward request with the caller's headers, the body in chunks (the first at once, the
 * others when the container asks), then the container's status, headers and body to the caller.
 */
package stubs.print;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import stubs.print.PrintServerStandIn.Refusal;

/**
 * Relays one HTTP exchange over AJP/1.3: forward buffers the whole request body, then reads the
 * container's packets in a loop, copying headers and body to the exchange and sending further body
 * chunks on request until the end-response packet.
 */
final class AjpForwarder {
	private static final int PACKET_SIZE = 8192;
	private static final int FORWARD_REQUEST = 2;
	private static final int SEND_BODY_CHUNK = 3;
	private static final int SEND_HEADERS = 4;
	private static final int END_RESPONSE = 5;
	private static final int GET_BODY_CHUNK = 6;
	private static final int QUERY_STRING = 5;
	private static final int END_OF_ATTRIBUTES = 0xFF;
	/**
	 * Only six of the method codes AJP/1.3 defines are mapped; any other method is refused with
	 * 405 instead of being passed on.
	 */
	private static final Map<String, Integer> METHODS = Map.of("OPTIONS", 1, "GET", 2, "HEAD", 3, "POST", 4,
			"PUT", 5, "DELETE", 6);
	/** The response header names a container may send as codes 0xA001, 0xA002, ... */
	private static final String[] CODED_HEADERS = { "Content-Type", "Content-Language", "Content-Length", "Date",
			"Last-Modified", "Location", "Set-Cookie", "Set-Cookie2", "Servlet-Engine", "Status", "WWW-Authenticate" };

	private AjpForwarder() {
	}

	static void forward(HttpExchange exchange, int port) throws IOException, Refusal {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Socket socket;
		try {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
		} catch (ConnectException ex) {
			throw new Refusal(502, 0, "The management service could not be reached: " + ex);
		}
		try (socket) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			byte[] request = forwardRequest(exchange, body.length);
			out.writeShort(0x1234);
			out.writeShort(request.length);
			out.write(request);
			int sent = body.length > 0 ? sendChunk(out, body, 0) : 0;
			while (true) {
				if (in.readUnsignedShort() != 0x4142) {
					throw new IOException("Not an AJP reply from port " + port);
				}
				byte[] packet = new byte[in.readUnsignedShort()];
				in.readFully(packet);
				DataInputStream reply = new DataInputStream(new ByteArrayInputStream(packet));
				switch (reply.readUnsignedByte()) {
				case SEND_HEADERS:
					sendHeaders(exchange, reply);
					break;
				case SEND_BODY_CHUNK:
					byte[] chunk = new byte[reply.readUnsignedShort()];
					reply.readFully(chunk);
					exchange.getResponseBody().write(chunk);
					break;
				case GET_BODY_CHUNK:
					sent += sendChunk(out, body, sent);
					break;
				case END_RESPONSE:
					return;
				default:
					throw new IOException("Unexpected AJP packet from port " + port);
				}
			}
		}
	}

	/** The forward request: method, URI, the caller's addresses, this server, headers, query. */
	private static byte[] forwardRequest(HttpExchange exchange, int contentLength) throws IOException, Refusal {
		Integer method = METHODS.get(exchange.getRequestMethod());
		if (method == null) {
			throw new Refusal(405, 0, "Method " + exchange.getRequestMethod() + " is not passed on");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream request = new DataOutputStream(bytes);
		request.writeByte(FORWARD_REQUEST);
		request.writeByte(method);
		writeString(request, exchange.getProtocol());
		writeString(request, exchange.getRequestURI().getRawPath());
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		writeString(request, caller);
		writeString(request, caller);
		writeString(request, PrintServerStandIn.host(exchange));
		request.writeShort(exchange.getLocalAddress().getPort());
		// The is_ssl flag is always sent as true, whether or not the caller reached this server
		// over TLS.
		request.writeBoolean(true);
		List<Map.Entry<String, List<String>>> headers = exchange.getRequestHeaders().entrySet().stream()
				.filter(header -> !header.getKey().equalsIgnoreCase("Content-Length")
						&& !header.getKey().equalsIgnoreCase("Transfer-Encoding"))
				.toList();
		request.writeShort(headers.stream().mapToInt(header -> header.getValue().size()).sum() + 1);
		for (Map.Entry<String, List<String>> header : headers) {
			for (String value : header.getValue()) {
				writeString(request, header.getKey());
				writeString(request, value);
			}
		}
		writeString(request, "Content-Length");
		writeString(request, String.valueOf(contentLength));
		if (exchange.getRequestURI().getRawQuery() != null) {
			request.writeByte(QUERY_STRING);
			writeString(request, exchange.getRequestURI().getRawQuery());
		}
		// Of the optional request attributes AJP/1.3 defines, only the query string is ever sent.
		request.writeByte(END_OF_ATTRIBUTES);
		return bytes.toByteArray();
	}

	/** Sends the next body chunk from offset (an empty packet when the body is all sent). */
	private static int sendChunk(DataOutputStream out, byte[] body, int offset) throws IOException {
		int length = Math.min(body.length - offset, PACKET_SIZE - 6);
		out.writeShort(0x1234);
		if (length == 0) {
			out.writeShort(0);
		} else {
			out.writeShort(length + 2);
			out.writeShort(length);
			out.write(body, offset, length);
		}
		out.flush();
		return length;
	}

	private static void sendHeaders(HttpExchange exchange, DataInputStream reply) throws IOException {
		int status = reply.readUnsignedShort();
		readString(reply, reply.readUnsignedShort());
		long length = 0;
		for (int count = reply.readUnsignedShort(); count > 0; count--) {
			int code = reply.readUnsignedShort();
			String name = (code & 0xFF00) == 0xA000 ? CODED_HEADERS[(code & 0xFF) - 1] : readString(reply, code);
			String value = readString(reply, reply.readUnsignedShort());
			if (name.equalsIgnoreCase("Content-Length")) {
				length = Long.parseLong(value);
			} else {
				exchange.getResponseHeaders().add(name, value);
			}
		}
		exchange.sendResponseHeaders(status, length == 0 ? (status == 204 || status == 304 ? -1 : 0) : length);
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
		out.writeByte(0);
	}

	/** A string of the given length (0xFFFF: none) and its terminating zero. */
	private static String readString(DataInputStream in, int length) throws IOException {
		if (length == 0xFFFF) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		in.readByte();
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
