package com.obnefen.localizationmanager.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for Google's OAuth 2.0 token endpoint and the Drive v2 "files" API, for local runs and
 * tests of the translation tool (com.obnefen.localizationmanager), which reaches Google's servers
 * otherwise. Point the tool at it with -Dlocalizationmanager.google.url=BASE (see the README).
 *
 * <ul>
 *   <li>POST BASE/token takes the service account's signed JWT (grant_type
 *   urn:ietf:params:oauth:grant-type:jwt-bearer), checks its RS256 signature against the given public
 *   key and its iss against the given account, and issues a bearer access token.</li>
 *   <li>GET BASE/drive/v2/files?q=title = 'NAME' and trashed = false lists the sheets of the given
 *   folder (NAME.csv holds the sheet titled NAME), each with a "text/csv" export link.</li>
 *   <li>GET BASE/export?id=... serves that sheet as text/csv.</li>
 * </ul>
 * Drive requests need a token this stand-in issued.
 */
public final class GoogleDriveStub implements AutoCloseable {

  private static final JsonFactory JSON = new JacksonFactory();
  private static final Pattern QUERY = Pattern.compile(
      "\\s*title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'(?:\\s+and\\s+trashed\\s*=\\s*(true|false))?\\s*");

  private final HttpServer server;
  private final Path sheets;
  private final String account;
  private final PublicKey publicKey;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();

  public GoogleDriveStub(Path sheets, int port, String account, PublicKey publicKey) throws IOException {
    this.sheets = sheets;
    this.account = account;
    this.publicKey = publicKey;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/token", this::token);
    server.createContext("/drive/v2/files", this::list);
    server.createContext("/export", this::export);
    server.start();
  }

  /** The base address to give the tool, e.g. http://127.0.0.1:8089 */
  public String url() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** The public key of a PKCS#12 key store (alias privatekey, password notasecret) or of an X.509 certificate. */
  public static PublicKey publicKeyOf(File keyFile) throws Exception {
    try (InputStream in = new FileInputStream(keyFile)) {
      if (keyFile.getName().endsWith(".p12")) {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, "notasecret".toCharArray());
        return store.getCertificate("privatekey").getPublicKey();
      }
      return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
    }
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!"POST".equals(exchange.getRequestMethod())
        || !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
      send(exchange, 400, "application/json", JSON.toByteArray(Map.of("error", "unsupported_grant_type")));
      return;
    }
    // The assertion is header.payload.signature, each part base64url; the signature covers "header.payload".
    String[] parts = form.getOrDefault("assertion", "").split("\\.", -1);
    boolean valid = false;
    try {
      Base64.Decoder base64 = Base64.getUrlDecoder();
      GenericJson header = JSON.fromString(new String(base64.decode(parts[0]), StandardCharsets.UTF_8), GenericJson.class);
      GenericJson payload = JSON.fromString(new String(base64.decode(parts[1]), StandardCharsets.UTF_8), GenericJson.class);
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(publicKey);
      signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      valid = parts.length == 3 && "RS256".equals(header.get("alg")) && signature.verify(base64.decode(parts[2]))
          && account.equals(payload.get("iss"));
    } catch (Exception e) {
      // not a JWT
    }
    if (!valid) {
      send(exchange, 400, "application/json", JSON.toByteArray(Map.of("error", "invalid_grant")));
      return;
    }
    String accessToken = UUID.randomUUID().toString();
    tokens.add(accessToken);
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("access_token", accessToken);
    response.put("token_type", "Bearer");
    response.put("expires_in", 3600);
    send(exchange, 200, "application/json", JSON.toByteArray(response));
  }

  private void list(HttpExchange exchange) throws IOException {
    if (!authorized(exchange)) return;
    Matcher query = QUERY.matcher(parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("q", ""));
    if (!query.matches()) {
      sendError(exchange, 400, "Invalid query");
      return;
    }
    String title = query.group(1).replaceAll("\\\\(.)", "$1");
    List<Object> items = new ArrayList<>();
    // The folder has no trash, so only "trashed = false" (or no trashed clause) finds a sheet.
    Path file = sheetFile(title);
    if (!"true".equals(query.group(2)) && file != null && Files.isRegularFile(file)) {
      String id = Base64.getUrlEncoder().withoutPadding().encodeToString(title.getBytes(StandardCharsets.UTF_8));
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("kind", "drive#file");
      item.put("id", id);
      item.put("title", title);
      item.put("mimeType", "application/vnd.google-apps.spreadsheet");
      item.put("exportLinks", Map.of("text/csv", url() + "/export?id=" + id + "&exportFormat=csv"));
      items.add(item);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("kind", "drive#fileList");
    response.put("items", items);
    send(exchange, 200, "application/json", JSON.toByteArray(response));
  }

  private void export(HttpExchange exchange) throws IOException {
    if (!authorized(exchange)) return;
    Path file = null;
    try {
      String title = new String(Base64.getUrlDecoder().decode(parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("id", "")), StandardCharsets.UTF_8);
      file = sheetFile(title);
    } catch (IllegalArgumentException e) {
      // not an id this stand-in handed out
    }
    if (file == null || !Files.isRegularFile(file)) {
      sendError(exchange, 404, "File not found");
      return;
    }
    send(exchange, 200, "text/csv", Files.readAllBytes(file));
  }

  /** The sheet titled title, or null for a title that is not a plain file name. */
  private Path sheetFile(String title) {
    if (title.isEmpty() || title.contains("/") || title.contains("\\") || title.equals(".") || title.equals("..")) {
      return null;
    }
    return sheets.resolve(title + ".csv");
  }

  private boolean authorized(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7))) {
      return true;
    }
    sendError(exchange, 401, "Invalid Credentials");
    return false;
  }

  private static Map<String, String> parseForm(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded == null) return values;
    for (String pair : encoded.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("code", status);
    error.put("message", message);
    send(exchange, status, "application/json", JSON.toByteArray(Map.of("error", error)));
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Args: sheet folder, port, service account email, its key (.p12) or certificate file. Runs until stopped. */
  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("Usage: GoogleDriveStub <sheet folder> <port> <service account email> <key.p12 or certificate>");
      System.exit(1);
    }
    GoogleDriveStub stub = new GoogleDriveStub(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], publicKeyOf(new File(args[3])));
    System.out.println("Google Drive stand-in serving " + args[0] + " at " + stub.url()
        + " (run the tool with -Dlocalizationmanager.google.url=" + stub.url() + ")");
  }
}
