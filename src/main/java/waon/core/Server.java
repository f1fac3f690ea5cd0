/*
 * Sends one request to the centre as a URL-encoded form and keeps the decoded key=value answer in
 * a static table, which callers read through getResponse until reset clears it. request builds the
 * form and posts it through postQuietly, either on a new thread behind a progress note or on the
 * caller's thread. It then parses the body and picks its result from err_cd. post does the HTTP
 * exchange, readAll drains a stream for it and for Storage, and parse splits the answer into a
 * table.
 */
package waon.core;

import waon.app.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Requests to the centre: a form post of the function id and fields, answered by key=value lines.
 */
public class Server
{
  /**
   * Replaced only when a post returns a body, so a failed request leaves the previous table in
   * place.
   */
  private static Hashtable<String, String> response;

  public static void reset()
  {
    response = null;
  }

  public static Hashtable<String, String> getResponse()
  {
    return response;
  }

  /**
   * Returns 0 when the centre answered, -1 when it refused (its message is shown) or could not be
   * reached, and -3 when the progress note was cancelled or a retry refused.
   */
  public static int request(String id, RequestParams params)
  {
    final String url = Storage.getSetting(params.secure ? "CENTER_SSL_URL" : "CENTER_URL");
    // func_id and req_type go in as given, without encoding. Every other field goes through
    // append, which encodes its value.
    StringBuilder form = new StringBuilder("func_id=" + id + "&req_type=" + params.type);
    // append drops null values, so with no card type the form carries no file_type field at all.
    append(form, "file_type", Session.cardType);
    append(form, "card_no", Device.cardNumber);
    if (params.registering)
      append(form, "regist_flg", "1");
    for (Map.Entry<String, String> field : params.fields.entrySet())
      append(form, field.getKey(), field.getValue());
    final String body = form.toString();

    // answer[1] marks the end of the post, so a progress note closed before it was cancelled.
    final String[] answer = new String[2];
    if (params.showProgress)
    {
      final MessageDialog progress = new MessageDialog(1, Storage.getMessage("MSG_KMMZ30"));
      // postQuietly turns any IOException into null, so this thread always sets answer[1] and
      // closes the note, whether the post failed or not.
      new Thread(() ->
      {
        answer[0] = postQuietly(url, body);
        answer[1] = "done";
        progress.close();
      }).start();
      progress.display();
      if (answer[1] == null)
        return -3;
    }
    else
      answer[0] = postQuietly(url, body);

    if (answer[0] != null)
    {
      // A reply with err_cd is still kept in response before the error is shown.
      response = parse(answer[0]);
      String error = response.get("err_cd");
      if (error == null)
        return 0;
      // The error code picks the message key. For example, err_cd=E01 shows the setting MSG_E01,
      // or an empty text when that setting is absent.
      new MessageDialog(16, Storage.getMessage("MSG_" + error)).display();
      return -1;
    }
    if (!params.retry)
    {
      new MessageDialog(16, Storage.getMessage("MSG_KMMZ31")).display();
      return -1;
    }
    // With retry allowed, an unreachable centre asks the user. A yes hands over to App.retry, and
    // both answers return -3.
    MessageDialog ask = new MessageDialog(201, Storage.getMessage("MSG_KMMZ35"));
    ask.display();
    if (ask.yes)
      App.retry();
    return -3;
  }

  public static String post(String url, String form) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    // The connection waits up to 10 s to connect and 20 s for each read. A timeout, like any
    // non-200 status, ends up as null in request.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream())
    {
      out.write(form.getBytes("UTF-8"));
    }
    if (connection.getResponseCode() != 200)
      throw new IOException("HTTP " + connection.getResponseCode());
    try (InputStream in = connection.getInputStream())
    {
      return new String(readAll(in), "UTF-8");
    }
  }

  static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // read blocks until it has at least one byte or returns -1 at the end, so the loop stops only
    // when the stream ends.
    for (int n; (n = in.read(buffer)) > 0; )
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  public static Hashtable<String, String> parse(String answer)
  {
    Hashtable<String, String> table = new Hashtable<String, String>();
    try
    {
      for (String line : answer.split("\n"))
      {
        int eq = line.indexOf('=');
        // eq > 0 skips lines without '=' and lines that start with it. Only the value is decoded,
        // so "msg=a%20b" maps msg to "a b". A repeated key keeps its last value.
        if (eq > 0)
          table.put(line.substring(0, eq), URLDecoder.decode(line.substring(eq + 1), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return table;
  }

  private static String postQuietly(String url, String form)
  {
    try
    {
      return post(url, form);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static void append(StringBuilder form, String key, String value)
  {
    if (value == null)
      return;
    try
    {
      form.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
    }
  }
}
