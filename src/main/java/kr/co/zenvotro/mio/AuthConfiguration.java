/*
 * Loads one properties configuration in the class's static initializer and hands that same shared
 * instance to every caller of getConfig.
 */
package kr.co.zenvotro.mio;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class AuthConfiguration {

	private static PropertiesConfiguration config;

	static {
		// The system property zenvotro.mio.auth.configfile overrides the path; without it the
		// default path is used.
		String configPath = System.getProperty("zenvotro.mio.auth.configfile", "config_data/mio_auth.properties");

		Configurations configs = new Configurations();
		try {
			config = configs.properties(configPath);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			// Throwing from a static initializer makes class initialization fail, so every later
			// use of this class throws NoClassDefFoundError.
			throw new RuntimeException("failed to load properties");
		}
	}

	public static PropertiesConfiguration getConfig() {
		return config;
	}

}
