// Stand-in for the app's heatmap tile server (not available here): a small HTTP server on
// localhost. It serves /v1/me/heatmap/3d-lines/tiles/14/{x}/{y}.dlvt from TILES/14/{x}/{y}.dlvt,
// answering 401 without a Bearer token, and Terrarium DEM PNGs /dem/{z}/{x}/{y}.png from
// DEM/{z}/{x}/{y}.png; 404 for a file it lacks. It prints one line per request.
//
//   java stubs/tile-server/cn/qualazo/tileserver/TileServer.java PORT TILES DEM
package cn.qualazo.tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TileServer implements AutoCloseable {
  private static final Pattern TILE = Pattern.compile("/v1/me/heatmap/3d-lines/tiles/14/(\\d+)/(\\d+)\\.dlvt");
  private static final Pattern DEM = Pattern.compile("/dem/(\\d+)/(\\d+)/(\\d+)\\.png");

  private final HttpServer server;
  private final Path tiles;
  private final Path dem;
  /** Each request as "METHOD path?query STATUS", in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  public TileServer(int port, Path tiles, Path dem) throws IOException {
    this.tiles = tiles;
    this.dem = dem;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url() {
    return "http://127.0.0.1:" + port();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Path file = null;
    int status;
    Matcher tile = TILE.matcher(path);
    Matcher elevation = DEM.matcher(path);
    if (tile.matches()) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
        status = 401;
      } else {
        file = tiles.resolve("14").resolve(tile.group(1)).resolve(tile.group(2) + ".dlvt");
        status = Files.isRegularFile(file) ? 200 : 404;
      }
    } else if (elevation.matches()) {
      file = dem.resolve(elevation.group(1)).resolve(elevation.group(2)).resolve(elevation.group(3) + ".png");
      status = Files.isRegularFile(file) ? 200 : 404;
    } else {
      status = 404;
    }
    String query = exchange.getRequestURI().getRawQuery();
    String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + status;
    requests.add(line);
    System.out.println(line);
    byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("usage: TileServer PORT TILES DEM");
      System.exit(2);
    }
    TileServer server = new TileServer(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
    System.out.println("serving on " + server.url());
  }
}
