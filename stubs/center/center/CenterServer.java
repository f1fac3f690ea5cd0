/*
 * Stand-in for the centre server (not the real one): a small HTTP server on localhost that answers
 * the app's form posts ("func_id" and fields) with key=value lines, each value URL-encoded. Every
 * answer is computed from the data folder it is given, read anew for each request:
 *   center.properties  soft_ver (newest app version), page_size (rows of a history page), notice
 *                      and notice_tap (widget notice), cards (known card numbers), balance.<card>,
 *                      member_status, points (older,newer), point_dates (two expiry texts),
 *                      balance_rows (rows with the balance), auth.<trade auth code>=answer
 *   history.txt        the card's centre history, newest first: date,means,value,label
 *   <type>/ini.txt, <type>/image<n>.zip   the newest settings file and packs of card type 02 or 03
 *   reports.log        where reports are added
 * Functions: 21110 version check, 12110 history page (of a known card), 31110 balance read, 41110 widget notice,
 * 51110 trade auth code, 91110 report. Packs are served under /pack/<type>/image<n>.zip.
 */
package center;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CenterServer
{
  public static final int PORT = 18210;

  private static HttpServer server;
  private static File data;

  /** Serves the given data folder on localhost, replacing a running server. */
  public static synchronized void start(File folder) throws IOException
  {
    data = folder;
    if (server != null)
      return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/center", CenterServer::answer);
    server.createContext("/pack/", CenterServer::pack);
    server.start();
  }

  public static synchronized void stop()
  {
    if (server != null)
      server.stop(0);
    server = null;
  }

  private static void answer(HttpExchange exchange) throws IOException
  {
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    Properties props = new Properties();
    try (Reader reader = new FileReader(new File(data, "center.properties"), StandardCharsets.UTF_8))
    {
      props.load(reader);
    }
    Map<String, String> out = new LinkedHashMap<String, String>();
    String type = form.getOrDefault("file_type", "02");
    String card = form.getOrDefault("card_no", "");
    switch (form.getOrDefault("func_id", ""))
    {
    case "21110":
      out.put("soft_ver_result", props.getProperty("soft_ver"));
      File ini = new File(data, type + "/ini.txt");
      if (ini.exists())
      {
        String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        if (newer(version(text), form.get("ini_ver"), type))
          out.put("ini_file_inf", text);
      }
      for (int n = 1; n <= 6; n++)
      {
        File pack = new File(data, type + "/image" + n + ".zip");
        if (pack.exists() && newer(packVersion(pack), form.get("image_ver" + n), type))
          out.put("image" + n + "_dl_url", "http://localhost:" + PORT + "/pack/" + type + "/image" + n + ".zip");
      }
      break;
    case "12110":
      if (!Arrays.asList(props.getProperty("cards", "").split(",")).contains(card))
      {
        out.put("err_cd", "KMMZ36");
        break;
      }
      int size = Integer.parseInt(props.getProperty("page_size"));
      int page = Integer.parseInt(form.get("page_no"));
      List<String> rows = history();
      int from = Math.min(page * size, rows.size());
      int to = Math.min(from + size, rows.size());
      rows(out, rows.subList(from, to), 1);
      out.put("next_flg", to < rows.size() ? "1" : "0");
      break;
    case "31110":
      out.put("result_cd", Arrays.asList(props.getProperty("cards", "").split(",")).contains(card) ? "01" : "02");
      String balance = props.getProperty("balance." + card);
      out.put("read_status", balance == null ? "NG" : "OK");
      if (balance == null)
        break;
      out.put("moneyzandaka", balance);
      out.put("member_status", props.getProperty("member_status"));
      String[] points = props.getProperty("points", "0,0").split(",");
      String[] dates = props.getProperty("point_dates", ",").split(",", -1);
      out.put("pointused", "1");
      out.put("point1", points[0]);
      out.put("point1date", dates[0]);
      out.put("point2", points[1]);
      out.put("point2date", dates[1]);
      out.put("pointtatal", String.valueOf(Integer.parseInt(points[0]) + Integer.parseInt(points[1])));
      List<String> latest = history();
      rows(out, latest.subList(0, Math.min(latest.size(), Integer.parseInt(props.getProperty("balance_rows")))), 3);
      break;
    case "41110":
      out.put("notice_status", props.getProperty("tap".equals(form.get("call")) ? "notice_tap" : "notice"));
      break;
    case "51110":
      String message = props.getProperty("auth." + form.get("trade_auth_code"));
      if (message == null)
        out.put("err_cd", "KMMZ36");
      else
        out.put("message", message);
      break;
    case "91110":
      Files.write(new File(data, "reports.log").toPath(), (form.get("report_cd") + " " + card + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      out.put("result", "0");
      break;
    default:
      out.put("err_cd", "KMMZ36");
    }
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> entry : out.entrySet())
      if (entry.getValue() != null)
        body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('\n');
    send(exchange, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void pack(HttpExchange exchange) throws IOException
  {
    File file = new File(data, exchange.getRequestURI().getPath().substring("/pack/".length()));
    if (!file.isFile())
    {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    send(exchange, Files.readAllBytes(file.toPath()));
  }

  /** Puts the rows as trade_date_i, charge_means_i (the column given: 1 means, 3 label) and use_val_i. */
  private static void rows(Map<String, String> out, List<String> rows, int means)
  {
    for (int i = 0; i < rows.size(); i++)
    {
      String[] row = rows.get(i).split(",");
      out.put("trade_date_" + i, row[0]);
      out.put("charge_means_" + i, row[means]);
      out.put("use_val_" + i, row[2]);
    }
    out.put("data_cnt", String.valueOf(rows.size()));
  }

  private static List<String> history() throws IOException
  {
    File file = new File(data, "history.txt");
    return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
  }

  /** The centre's version is newer, or the one sent is of another card type. */
  private static boolean newer(String own, String sent, String type)
  {
    return own != null && sent != null && (!sent.substring(1, 3).equals(type)
      || Integer.parseInt(own.substring(1)) > Integer.parseInt(sent.substring(1)));
  }

  private static String version(String ini)
  {
    for (String line : ini.split("\n"))
      if (line.startsWith("INI_VER="))
        return line.substring(8).trim();
    return null;
  }

  private static String packVersion(File pack) throws IOException
  {
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pack)))
    {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
        if (entry.getName().equals("version"))
          return new String(zip.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
    return null;
  }

  private static void send(HttpExchange exchange, byte[] body) throws IOException
  {
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
