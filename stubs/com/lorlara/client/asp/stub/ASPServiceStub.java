/*
 * Stand-in for the ASP REST service, which can't be had here: not the real service, but a small
 * in-memory server on loopback that answers the calls ASPServiceClient makes. Works and steps come
 * from stubs/works.json. Sign-in is not rebuilt: any non-empty token gets a new platform token.
 */
package com.lorlara.client.asp.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ASPServiceStub {

	private final ObjectMapper mapper = new ObjectMapper();
	private final ArrayNode works;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, JsonNode> submissions = new ConcurrentHashMap<>();
	// upload key of a pre-signed URL -> the file path it stands for
	private final Map<String, String> uploadKeys = new ConcurrentHashMap<>();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> attachments = new ConcurrentHashMap<>();
	private final HttpServer server;

	public ASPServiceStub(int port) throws IOException {
		works = (ArrayNode) mapper.readTree(new File("stubs/works.json"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ASPServiceStub stub = new ASPServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ASP service stand-in listening on loopback port " + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bytes PUT for a file path, or null. */
	public byte[] getUploadedBytes(String filePath) {
		return uploads.get(filePath);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (method.equals("PUT") && parts.length == 3 && parts[1].equals("upload")) {
			String filePath = uploadKeys.get(parts[2]);
			if (filePath == null) {
				answer(ex, 404, false, "unknown upload URL");
				return;
			}
			uploads.put(filePath, body);
			System.out.println("PUT " + path + " -> 200 " + body.length + " bytes of "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " at " + filePath);
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String bearer = auth == null ? "" : auth.replaceFirst("^Bearer", "").trim();
		if (method.equals("GET") && path.equals("/v3/authorizations/1")) {
			if (bearer.isEmpty()) {
				answer(ex, 200, false, "a token is required");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			answer(ex, 200, true, mapper.createObjectNode().put("token", token));
			return;
		}
		if (!tokens.contains(bearer)) {
			answer(ex, 401, false, "a platform token is required");
			return;
		}
		JsonNode param = body.length > 0 ? mapper.readTree(body).get("param") : null;
		if (method.equals("GET") && path.equals("/v3/projects")) {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			String directId = query.substring(query.lastIndexOf('=') + 1);
			ArrayNode found = mapper.createArrayNode();
			for (JsonNode work : works) {
				if (work.path("tcDirectId").asText().equals(directId)) {
					found.add(((ObjectNode) work.deepCopy()).without("steps"));
				}
			}
			answer(ex, 200, true, found);
		}
		else if (method.equals("GET") && parts.length == 5 && parts[4].equals("steps")) {
			JsonNode work = find(works, parts[3]);
			answer(ex, work == null ? 404 : 200, work != null, work == null ? "unknown work" : work.get("steps"));
		}
		else if (method.equals("POST") && parts.length == 6 && parts[4].equals("steps")
				&& "PATCH".equals(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
			JsonNode work = find(works, parts[3]);
			ObjectNode step = work == null ? null : (ObjectNode) find(work.get("steps"), parts[5]);
			if (step == null) {
				answer(ex, 404, false, "unknown work step");
				return;
			}
			step.set("details", param.get("details"));
			answer(ex, 200, true, step);
		}
		else if (method.equals("POST") && path.equals("/v3/app-submissions")) {
			String id = UUID.randomUUID().toString();
			submissions.put(id, ((ObjectNode) param).put("id", id));
			answer(ex, 200, true, param);
		}
		else if (method.equals("POST") && path.equals("/v3/attachments/uploadurl")) {
			String parentId = param.path("id").asText();
			if (!submissions.containsKey(parentId)) {
				answer(ex, 200, false, "unknown parent submission " + parentId);
				return;
			}
			String key = UUID.randomUUID().toString();
			String filePath = "submissions/" + parentId + "/" + param.path("fileName").asText();
			uploadKeys.put(key, filePath);
			answer(ex, 200, true, mapper.createObjectNode()
					.put("preSignedURL", "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/" + key)
					.put("filePath", filePath));
		}
		else if (method.equals("POST") && path.equals("/v3/attachments")) {
			String filePath = param.path("filePath").asText();
			if (!uploads.containsKey(filePath)) {
				answer(ex, 200, false, "no file was uploaded at " + filePath);
				return;
			}
			String fileId = UUID.randomUUID().toString();
			attachments.put(fileId, ((ObjectNode) param).put("fileId", fileId));
			answer(ex, 200, true, param);
		}
		else {
			answer(ex, 404, false, "no such call");
		}
	}

	private static JsonNode find(JsonNode items, String id) {
		for (JsonNode item : items) {
			if (item.path("id").asText().equals(id)) {
				return item;
			}
		}
		return null;
	}

	private void answer(HttpExchange ex, int status, boolean success, Object content) throws IOException {
		ObjectNode result = mapper.createObjectNode();
		result.putObject("result").put("success", success).set("content", mapper.valueToTree(content));
		byte[] json = mapper.writeValueAsBytes(result);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + result);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, json.length);
		ex.getResponseBody().write(json);
		ex.close();
	}
}
