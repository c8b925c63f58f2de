package config;

import billing.BillingControllerImpl;

/**
 * The free version, sold on the market, with a paid in-app upgrade. The system property
 * "policeradio.server" (for example "http://127.0.0.1:8080"), read each time an address is
 * built, points every server address at another host.
 */
public class DefaultAppConfig implements AppConfig {

	private static String address(String host, String path) {
		return System.getProperty("policeradio.server", host) + path;
	}

	public String getAnalyticsKey() {
		return "YOUR_ANALYTICS_KEY";
	}

	public String getBaseUrl() {
		return address("https://app-maker.example", "/breakingnews");
	}

	public String getFeedsApiUrl() {
		return address("https://api.broadcastify.com", "/audio/");
	}

	public String getInterstitialAdUnitId() {
		return "YOUR_INTERSTITIAL_AD_UNIT_ID";
	}

	public Class<?> getLicenseCheckerClass() {
		return BillingControllerImpl.class;
	}

	public String getMarketProductId() {
		return "com.zalberel.policeradio.pro";
	}

	public String getShareUrlFormat() {
		return address("https://app-maker.example", "/config?id=%1$s&v=%2$d");
	}

	public String getUpdateUrlFormat() {
		return address("https://app-maker.example", "/update?id=%1$s&v=%2$d&c=%3$s");
	}

	public String getUpgradeSku() {
		return "upgrade";
	}

	public boolean hasPaidUpgrade() {
		return true;
	}

	public boolean isAmazon() {
		return false;
	}

	public boolean isFreeVersion() {
		return true;
	}
}
