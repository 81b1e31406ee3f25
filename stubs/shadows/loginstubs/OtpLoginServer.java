/*
 * Stand-in for the SMS-code (OTP) sign-in server that OtpLoginActivity and
 * EnterValidationCodeActivity call at the string resource BRAND_OTP_LOGIN_URL. The real service can't
 * be had here; this is a small HTTP server on this machine's loopback, built on the JDK's
 * com.sun.net.httpserver:
 *   POST {base}/{e164}/code  issues a random 6-digit code for the number, "sends" it by printing it
 *                            (getCode gives it to whoever plays the phone) and answers 200 with the
 *                            header X-SAS-HTTP-Branch-ID; 400 for a number that isn't E.164.
 *   PUT  {base}/{e164}/impi  body {"code":...,"domain":...}: 200 {"id":...,"password":...}, the SIP
 *                            credentials issued for that number, when the code matches; else 403.
 * Run alone: java -cp target/test-classes loginstubs.OtpLoginServer [port] (default 8086, base /otp).
 */
package loginstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtpLoginServer
{
  public static final int DEFAULT_PORT = 8086;
  public static final String BASE_PATH = "/otp";

  private static final Pattern NUMBER = Pattern.compile("\\+?[0-9]{6,15}");
  private static final Pattern CODE_FIELD = Pattern.compile("\"code\"\\s*:\\s*\"?([0-9A-Za-z]*)\"?");
  private static final Pattern DOMAIN_FIELD = Pattern.compile("\"domain\"\\s*:\\s*\"([^\"]*)\"");
  private static final SecureRandom sRandom = new SecureRandom();

  /** The last code sent to each number. */
  private static final Map<String, String> sCodes = new ConcurrentHashMap<>();
  /** The SIP password issued to each number; kept, so a number always signs in with the same one. */
  private static final Map<String, String> sPasswords = new ConcurrentHashMap<>();

  private final HttpServer mServer;

  private OtpLoginServer(HttpServer server)
  {
    mServer = server;
  }

  /**
   * @return the code last "sent by SMS" to the number, or null if none was asked for
   */
  public static String getCode(String e164Number)
  {
    return sCodes.get(e164Number);
  }

  /**
   * Starts the server on the loopback address.
   */
  public static OtpLoginServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(BASE_PATH, OtpLoginServer::handle);
    server.start();
    return new OtpLoginServer(server);
  }

  public void stop()
  {
    mServer.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    start(port);
    System.out.println("OTP sign-in stand-in listening on http://127.0.0.1:" + port + BASE_PATH);
  }

  private static void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      // The path is decoded, so a number sent as %2B44... arrives as +44...
      String[] parts = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
      if (parts.length != 3 || !parts[0].isEmpty())
      {
        send(exchange, 404, null);
        return;
      }
      String number = parts[1];
      String method = exchange.getRequestMethod();
      if ("code".equals(parts[2]) && "POST".equals(method))
      {
        requestCode(exchange, number);
      }
      else if ("impi".equals(parts[2]) && "PUT".equals(method))
      {
        checkCode(exchange, number, readBody(exchange));
      }
      else
      {
        send(exchange, 405, null);
      }
    }
    finally
    {
      exchange.close();
    }
  }

  private static void requestCode(HttpExchange exchange, String number) throws IOException
  {
    if (!NUMBER.matcher(number).matches())
    {
      send(exchange, 400, null);
      return;
    }
    String code = String.format("%06d", sRandom.nextInt(1000000));
    sCodes.put(number, code);
    System.out.println("SMS to " + number + ": your sign-in code is " + code);
    exchange.getResponseHeaders().set("X-SAS-HTTP-Branch-ID", UUID.randomUUID().toString());
    send(exchange, 200, null);
  }

  private static void checkCode(HttpExchange exchange, String number, String body) throws IOException
  {
    Matcher code = CODE_FIELD.matcher(body);
    String expected = sCodes.get(number);
    if (expected == null || !code.find() || !expected.equals(code.group(1)))
    {
      send(exchange, 403, null);
      return;
    }
    // A code signs in once.
    sCodes.remove(number);
    Matcher domain = DOMAIN_FIELD.matcher(body);
    String user = number.replace("+", "");
    String id = domain.find() && !domain.group(1).isEmpty() ? user + "@" + domain.group(1) : user;
    String password = sPasswords.computeIfAbsent(number,
        n -> Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong()));
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, "{\"id\":\"" + id + "\",\"password\":\"" + password + "\"}");
  }

  private static String readBody(HttpExchange exchange) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody())
    {
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, read);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(bytes);
      }
    }
  }
}
