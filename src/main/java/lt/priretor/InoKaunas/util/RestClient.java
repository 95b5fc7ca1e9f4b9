package lt.priretor.InoKaunas.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * GET requests to the content server.
 */
public class RestClient {

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * The content server speaks plain http. Registering only that scheme also keeps the client
	 * off the platform's own, older org.apache.http SSL classes.
	 */
	public static CloseableHttpClient createClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
				.setSocketTimeout(TIMEOUT_MILLIS).build();
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		return HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(config).build();
	}

	/**
	 * The JSON object the server answers, or null when it can't be reached or answers no JSON.
	 */
	public static JSONObject connect(String url) {
		try (CloseableHttpClient client = createClient()) {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getEntity() == null) {
				return null;
			}
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	/**
	 * Whether a GET of the url answers 200.
	 */
	public static boolean testConnection(String url) {
		try (CloseableHttpClient client = createClient()) {
			HttpResponse response = client.execute(new HttpGet(url));
			EntityUtils.consumeQuietly(response.getEntity());
			return response.getStatusLine().getStatusCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}
}
