package lt.priretor.InoKaunas.config;

public class Config {

	/**
	 * Host and port only, with no scheme or path. The system property inokaunas.server points it
	 * at another server, such as the stand-in on this machine.
	 */
	public static final String SERVER = System.getProperty("inokaunas.server", "203.0.113.10:8080");
}
