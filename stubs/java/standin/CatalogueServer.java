// Stand-in for the store's catalogue server, an ad service outside this project. It serves the
// replies the store's worker asks for (GET <server>?task=N&channel=C&lang=L[&game=CODE]) from the
// files res/makestore.py writes: <dir>/<task>.bin, or <dir>/<task>-<game>.bin when a game is
// named, each one object in the store's resource format; 404 when there is no such file. It
// listens on the loopback address only. It is kept out of game.jar (target/game-stubs.jar).
//
//   java -cp target/game-stubs.jar standin.CatalogueServer [port [dir]]   (8765, stubs/catalogue)
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CatalogueServer implements HttpHandler
{
	private final File dir;

	private CatalogueServer(File dir)
	{
		this.dir = dir;
	}

	/** Starts serving dir on 127.0.0.1:port; stop it with stop(0). */
	public static HttpServer start(int port, String dir) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CatalogueServer(new File(dir)));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String dir = args.length > 1 ? args[1] : "stubs/catalogue";
		start(port, dir);
		System.out.println("Catalogue server on http://127.0.0.1:" + port + "/ serving " + dir);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String task = null, game = null;
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (pair.startsWith("task="))
				{
					task = value;
				}
				else if (pair.startsWith("game="))
				{
					game = value;
				}
			}
		}
		File file = task == null ? null : new File(dir, game == null ? task + ".bin" : task + "-" + game + ".bin");
		if (file == null || !file.isFile() || !file.getParentFile().equals(dir))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
