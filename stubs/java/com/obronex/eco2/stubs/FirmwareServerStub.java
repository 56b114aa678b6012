package com.obronex.eco2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the thermostat maker's firmware server, which the app (FirmwareDownloader) asks
 * at R.string.firmware_server_url, for local runs and tests. It serves the firmware files of a
 * folder, one sub-folder per model number holding {@code <version>.cyacd} files; the newest is
 * the one with the highest version (compared number by number). A query without a model (a
 * thermostat in its bootloader cannot tell it) gets the newest firmware of any model.
 * <ul>
 * <li>{@code GET /firmware?model=M&revision=R&token=T}: 403 without a token; 204 when the model
 * has no firmware newer than R (with no revision, when it has none at all); else 200 with two
 * text lines, the newest version and its file's address relative to the base.</li>
 * <li>{@code GET /files/M/V.cyacd}: the file, or 404.</li>
 * </ul>
 * Start: {@code FirmwareServerStub FOLDER [PORT]} (port 18765 by default, on 127.0.0.1).
 */
public class FirmwareServerStub {

  public static final int DEFAULT_PORT = 18765;
  private static final String SUFFIX = ".cyacd";

  private final File folder;
  private final HttpServer server;

  public FirmwareServerStub(File folder, int port) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/firmware", this::check);
    server.createContext("/files/", this::file);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void check(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String model = query.get("model");
    String revision = query.get("revision");
    if (query.get("token") == null || query.get("token").isEmpty()) {
      send(exchange, 403, null);
      return;
    }
    String newest = null;
    String newestModel = null;
    File[] models = model == null || model.isEmpty() ? folder.listFiles(File::isDirectory)
        : model.contains("..") ? null : new File[]{new File(folder, model)};
    for (File dir : models != null ? models : new File[0]) {
      File[] files = dir.listFiles();
      for (File file : files != null ? files : new File[0]) {
        String name = file.getName();
        if (name.endsWith(SUFFIX)) {
          String version = name.substring(0, name.length() - SUFFIX.length());
          if (newest == null || compare(version, newest) > 0) {
            newest = version;
            newestModel = dir.getName();
          }
        }
      }
    }
    if (newest == null || (revision != null && compare(newest, revision) <= 0)) {
      send(exchange, 204, null);
      return;
    }
    String path = "files/" + encode(newestModel) + "/" + encode(newest + SUFFIX);
    send(exchange, 200, (newest + "\n" + path + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private void file(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().substring("/files/".length()).split("/");
    File file = parts.length == 2 && !parts[0].startsWith(".") && !parts[1].startsWith(".")
        ? new File(new File(folder, parts[0]), parts[1]) : null;
    if (file == null || !file.isFile()) {
      send(exchange, 404, null);
      return;
    }
    send(exchange, 200, Files.readAllBytes(file.toPath()));
  }

  /** Compares versions number by number: "1.10" > "1.9", "1.03" = "1.3". */
  static int compare(String a, String b) {
    String[] x = a.split("\\D+");
    String[] y = b.split("\\D+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
      long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
      if (p != q) {
        return Long.compare(p, q);
      }
    }
    return 0;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("Usage: FirmwareServerStub FOLDER [PORT]   (FOLDER/<model>/<version>.cyacd)");
      System.exit(2);
    }
    FirmwareServerStub stub = new FirmwareServerStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    stub.start();
    System.out.println("Firmware server stand-in on http://127.0.0.1:" + (args.length > 1 ? args[1] : DEFAULT_PORT) + "/");
  }
}
