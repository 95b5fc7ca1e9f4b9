package lt.priretor.InoKaunas.config;

public class Config {

	/**
	 * Host and port only, with no scheme or path.
	 */
	public static final String SERVER = "203.0.113.10:8080";
}
