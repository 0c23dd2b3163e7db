// Stand-in for the ad vendor's config and file server, which can't be reached here: it answers each
// request with the file of FOLDER at the request's path (the host is ignored; 404 where there is none).
// The app reaches it through the JDK's proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
// Run alone: java stubs/AdServer.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class AdServer
{
	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
