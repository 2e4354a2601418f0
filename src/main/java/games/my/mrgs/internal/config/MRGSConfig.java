/*
 * Builds the whole remote MRGS configuration from one JSON object in a single constructor pass,
 * keeping each value in a final field behind a plain getter. Flags are decoded from integers or
 * booleans with rules and defaults that differ per key. The showcase, ironSource and
 * ironSource-adapter blocks go to their own classes' from methods and stay null when absent. The
 * parsed object is also kept as a string. Instances are made only through the package-private
 * from, as RemoteConfigImpl does.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class MRGSConfig
{
    /**
     * Used by the constructor when gdprVersion is absent or not readable as an int.
     */
    static final int DEFAULT_GDPR_VERSION = 1591736400;
    static final long DEFAULT_GDPR_DATE = 1591736400L;
    /**
     * Default billing version, and it keeps new billing off, because only version 2 turns it on.
     */
    static final int DEFAULT_BILLING_CODE_BASE = 1;

    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_DISABLE_AUTO_TRACKING = "disableAutotracking";
    private static final String J_AF_AD_REVENUE_REPORTING_ENABLED = "afAdRevenueReportingEnabled";
    private static final String J_BILLING_VERSION = "billingVersion";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_IRON_SOURCE = "ironsource";
    private static final String J_IRON_SOURCE_ADAPTER = "ironsource-adapter";

    static MRGSConfig from(JSONObject json)
    {
        return new MRGSConfig(json);
    }

    private final String bundleId;
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;
    private final ShowcaseConfig showcaseConfig;
    private final IronSourceConfig ironSourceConfig;
    private final IronSourceAdapterConfig ironSourceAdapterConfig;
    private final boolean autotrackingDisabled;
    /**
     * Text produced by calling toString on the parsed JSON object, not the raw text that was
     * received.
     */
    private final String originalJson;

    private MRGSConfig(JSONObject json)
    {
        this.bundleId = json.optString(J_BUNDLE_ID);
        this.externId = json.optString(J_EXTERN_ID);
        // A missing gdprDate or gdprVersion takes the defaults above instead of 0.
        this.gdprDate = json.optLong(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        this.gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // mygamesLocale is on only for exactly 1, so a value of 2 gives false.
        this.shouldUseLocaleForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        this.platformNum = json.optInt(J_PLATFORM_NUM);
        this.platformTitle = json.optString(J_PLATFORM_TITLE);
        // testProject and afAdRevenueReportingEnabled are read as booleans, not as 0/1 integers
        // like the other flags, and both are false when missing.
        this.isTestProject = json.optBoolean(J_TEST_PROJECT);
        // A billingVersion of 2 gives true, while 1 (the default) or 3 give false.
        this.isNewBillingAvailable = json.optInt(J_BILLING_VERSION, DEFAULT_BILLING_CODE_BASE) == 2;
        this.isAfAdRevenueReportingEnabled = json.optBoolean(J_AF_AD_REVENUE_REPORTING_ENABLED);

        final JSONObject showcase = json.optJSONObject(J_SHOWCASE);
        // A missing or non-object "showcase" leaves showcaseConfig null, so callers of
        // getShowcaseConfig must check for null. The two ironSource blocks below follow the same
        // rule.
        this.showcaseConfig = showcase == null ? null : ShowcaseConfig.from(showcase);

        final JSONObject ironSource = json.optJSONObject(J_IRON_SOURCE);
        this.ironSourceConfig = ironSource == null ? null : IronSourceConfig.from(ironSource);

        final JSONObject ironSourceAdapter = json.optJSONObject(J_IRON_SOURCE_ADAPTER);
        this.ironSourceAdapterConfig = ironSourceAdapter == null ? null : IronSourceAdapterConfig.from(ironSourceAdapter);

        // Unlike the other integer flags, any non-zero value disables autotracking: 1 and 2 both
        // give true, and only 0 or a missing key gives false.
        this.autotrackingDisabled = json.optInt(J_DISABLE_AUTO_TRACKING) != 0;
        this.originalJson = json.toString();
    }

    @Override
    public String toString()
    {
        return "MRGSConfig{" +
               "bundleId='" + bundleId + '\'' +
               ", externId='" + externId + '\'' +
               ", gdprDate=" + gdprDate +
               ", gdprVersion=" + gdprVersion +
               ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
               ", platformNum=" + platformNum +
               ", platformTitle='" + platformTitle + '\'' +
               ", isTestProject=" + isTestProject +
               ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled +
               ", originalJson='" + originalJson + '\'' +
               ", showcaseConfig=" + showcaseConfig +
               ", ironSourceConfig=" + ironSourceConfig +
               ", ironSourceAdapterConfig=" + ironSourceAdapterConfig +
               ", autotrackingDisabled=" + autotrackingDisabled +
               '}';
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public String getExternId()
    {
        return externId;
    }

    public long getGdprDate()
    {
        return gdprDate;
    }

    public int getGdprVersion()
    {
        return gdprVersion;
    }

    public IronSourceAdapterConfig getIronSourceAdapterConfig()
    {
        return ironSourceAdapterConfig;
    }

    public IronSourceConfig getIronSourceConfig()
    {
        return ironSourceConfig;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public int getPlatformNum()
    {
        return platformNum;
    }

    public String getPlatformTitle()
    {
        return platformTitle;
    }

    public ShowcaseConfig getShowcaseConfig()
    {
        return showcaseConfig;
    }

    public boolean isAfAdRevenueReportingEnabled()
    {
        return isAfAdRevenueReportingEnabled;
    }

    public boolean isAutoTrackingDisabled()
    {
        return autotrackingDisabled;
    }

    public boolean isNewBillingAvailable()
    {
        return isNewBillingAvailable;
    }

    public boolean isTestProject()
    {
        return isTestProject;
    }

    public boolean shouldUseLocaleForMyGames()
    {
        return shouldUseLocaleForMyGames;
    }
}
