package config;

/**
 * Settings that set one build of the app apart: its server addresses, keys, store and licence.
 */
public interface AppConfig {

	String getAnalyticsKey();

	/**
	 * @return the breaking news address, with no '%' since it becomes part of a format string.
	 */
	String getBaseUrl();

	/**
	 * @return the feeds API address that the feed queries are appended to.
	 */
	String getFeedsApiUrl();

	String getInterstitialAdUnitId();

	Class<?> getLicenseCheckerClass();

	String getMarketProductId();

	/**
	 * @return the config file address format: the encoded install ID, then the version code.
	 */
	String getShareUrlFormat();

	/**
	 * @return the purchase tracking format: the encoded install ID, the version code and the
	 * encoded channel.
	 */
	String getUpdateUrlFormat();

	String getUpgradeSku();

	boolean hasPaidUpgrade();

	boolean isAmazon();

	boolean isFreeVersion();
}
