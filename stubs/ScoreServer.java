// Stand-in for the game's score server (scores.example/score.php), which is not rebuilt here.
// A local HTTP server: answers every request with 200 and prints each submission, decoded back
// to name and score. The game reaches it as its HTTP proxy: run MicroEmulator with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Start: java -cp target/classes ScoreServer [port]
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{

	HttpServer server;

	public ScoreServer(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null && query.startsWith("a=0x"))
			{
				String[] fields = decode(query.substring(4)).split(";");
				System.out.println("score " + fields[1] + " " + fields[2]);
				System.out.flush();
			}
			byte[] answer = "OK".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream body = exchange.getResponseBody();
			body.write(answer);
			body.close();
		}
		catch (Exception e)
		{
			exchange.close();
		}
	}

	// Undoes Game.toHex(Game.xorEncode(text)): each char was xored with the previous plain char, the first with the length
	static String decode(String hex)
	{
		char[] plain = new char[hex.length() / 2];
		char previous = (char) plain.length;
		for (int i = 0; i < plain.length; i++)
		{
			plain[i] = (char) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ previous);
			previous = plain[i];
		}
		return new String(plain);
	}

	public static void main(String[] args) throws Exception
	{
		ScoreServer stub = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("score server stand-in on 127.0.0.1:" + stub.port());
	}

}
