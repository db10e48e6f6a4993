package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in for the app's update server: answers a GET of the url_updata address with
 * {"data":{"versionName":…,"downUrl":…}} for the version and download URL it is given.
 */
public class UpdateServer {
	private final HttpServer server;
	
	public UpdateServer(String updataUrl, String versionName, String downUrl) throws Exception {
		URL url = new URL(updataUrl);
		JSONObject data = new JSONObject();
		data.put("versionName", versionName);
		data.put("downUrl", downUrl);
		final byte[] reply = new JSONObject().put("data", data).toString().getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
}
