/*
 * Game-specific AMTActivity subclass that hands the base framework its pieces: the native library,
 * the generated R class, and the game center, purchase, push, ad, analytics, crash-reporting,
 * consent and Facebook implementations. Most methods are factories the framework calls to get a
 * fresh object, or null when a feature is left out. getDebug() and getHomeBuild() decide which
 * optional services get built. The private constants hold the store, analytics and consent
 * credentials that these factories pass to the SDK wrappers.
 */
package com.torlera.strategy.battle.galaxy;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.IConsent;
import com.evriren.analytics.ICrashlytics;
import com.evriren.analytics.impl.Analytics_FireBase;
import com.evriren.analytics.impl.Analytics_MRGS;
import com.evriren.analytics.impl.Consent_MRGS;
import com.evriren.analytics.impl.Crashlytics_FireBase;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.billing.PurchaseCenter_impl_yookassa;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_full;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;
import com.evriren.notifications.impl.PushNotification_impl;
import com.evriren.notifications.impl.PushNotification_impl_base;
import com.facebook.ads.AdSettings;

import games.my.mrgs.MRGSIntegrationCheckResult;

import java.io.IOException;

public class BFGActivity extends AMTActivity
{
	// region YOOKASSA SDK
	/** SDK ShopId */
	private static final String YOOKASSA_SHOP_ID  = "YOUR_YOOKASSA_SHOP_ID";
	/** SDK ShopId */
	private static final String YOOKASSA_SHOP_ID_TEST  = "YOUR_YOOKASSA_SHOP_ID_TEST";
	/** SDK SdkKey */
	private static final String YOOKASSA_SDK_KEY = "YOUR_YOOKASSA_SDK_KEY";
	/** SDK SdkKey Test */
	private static final String YOOKASSA_SDK_KEY_TEST = "YOUR_YOOKASSA_SDK_KEY_TEST";
	// endregion

	// region GOOGLE
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// endregion

	// region MRGS ANALYTICS
	/** Идентификатор приложения в MRGS */
	private static final String MRGS_APP_ID = "YOUR_MRGS_APP_ID";
	/** Секрет идентификатора приложения в MRGS */
	private static final String MRGS_CLIENT_SECRET = "YOUR_MRGS_CLIENT_SECRET";
	/** Путь к файлу встроенного окна GDPR */
	private static final String MRGS_GDPR_HTML_PATH = "mrgs_gdpr/mrgs_gdpr.html";
	/** Заостить вызов GDPR окна только для EU? */
	private static final boolean MRGS_GDPR_ONLY_EU = true;
	/** Проверить MRGService на проблемы интеграции? */
	public static final boolean MRGS_INTEGRATION_CHECK = false;
	/** AppsFlyer #DevKey */
	private static final String AF_DEV_KEY = "YOUR_AF_DEV_KEY";
	// endregion

	// region DIDOMI CONSENT
	private static final String DIDOMI_APP_KEY = "YOUR_DIDOMI_APP_KEY";
	private static final String DIDOMI_NOTICE_ID = "YOUR_DIDOMI_NOTICE_ID";
	// endregion

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Проверка состояния интеграции MRGService
	 */
	private static void showMrgsIntegrationCheckResult(MRGSIntegrationCheckResult result)
	{
		// PASSED and FAILED share one branch that shows the check's own report text. Any status
		// without a case shows nothing.
		switch (result.getStatus())
		{
			case DISABLED:
				AMTRoot.showMessageBox("MRGS Integration Check", "Disabled: Looks like you forgot enable debug for MRGService.", 0);
				break;
			case PASSED:
			case FAILED:
				AMTRoot.showMessageBox("MRGS Integration Check", result.getCheckResult(), 0);
				break;
		}
	}

	@Override
	public void loadSharedLibraries() throws IOException {
		// Native code is loaded under the name BFG, and the declared IOException lets a load
		// failure reach the caller.
		loadSharedLibrary("BFG");
	}

	@Override
	public boolean getHomeBuild() {
        // The second operand is the constant true, so this returns true whatever getDebug()
        // reports.
        return getDebug() || true;
    }

	@Override
	public Class<?> getRClass() {
		// Gives the framework this app's generated R class, whose nested classes hold the resource
		// ids.
		return R.class;
	}

	@Override
	public GameCenter_impl_base getGameCenterImpl()
	{
		return new GameCenter_impl_google(false);
	}

	@Override
	public PurchaseCenter_impl_base getPurchaseObserverImpl(PurchaseCenter_impl_base.API api)
	{
		// Only DEFAULT and YOOKASSA map to an implementation. Any other value, null included,
		// yields null. The YooKassa object gets both the live and the test shop id and SDK key, so
		// the choice between them is left to it.
		if (api == PurchaseCenter_impl_base.API.DEFAULT)
			return new PurchaseCenter_impl_google(true);
		if (api == PurchaseCenter_impl_base.API.YOOKASSA)
			return new PurchaseCenter_impl_yookassa(YOOKASSA_SHOP_ID, YOOKASSA_SDK_KEY, YOOKASSA_SHOP_ID_TEST, YOOKASSA_SDK_KEY_TEST);
		else
			return null;
	}

	@Override
	public PushNotification_impl_base getPushNotificationImpl() {
		return new PushNotification_impl();
	}

	@Override
	public IAdServicesFactory getAdServicesFactory() {
		// The Facebook data processing options are set to an empty array before the factory is
		// made, so no such option is applied to Facebook ads.
		AdSettings.setDataProcessingOptions(new String[] {});
		return new AdServicesFactory();
	}

	@Override
	public IAnalytics[] getAnalyticsImpls()
		{
		// A home build gets no analytics at all, and null is returned rather than an empty array.
		if (getHomeBuild()) return null;
		return new IAnalytics[]{
				new Analytics_FireBase(),
				new Analytics_MRGS(MRGS_APP_ID, MRGS_CLIENT_SECRET, AF_DEV_KEY, null, getHomeBuild())
		};
	}

	@Override
	public ICrashlytics getCrashlyticsImpl() {
		// Debug builds skip crash reporting. Because getDebug() returns false here, the Firebase
		// reporter is created.
		return getDebug() ? null : new Crashlytics_FireBase();
	}

	@Override
	public IConsent getConsentImpl() {
		// Consent is also skipped in debug builds. Otherwise the MRGS consent object gets the app
		// id and secret, the bundled GDPR page path, the EU-only flag and the Didomi key and
		// notice id.
		return getDebug() ? null : new Consent_MRGS(MRGS_APP_ID, MRGS_CLIENT_SECRET,
				MRGS_GDPR_HTML_PATH, MRGS_GDPR_ONLY_EU, DIDOMI_APP_KEY, DIDOMI_NOTICE_ID);
	}

	@Override
	public FacebookManager_impl_base getFacebookManagerImpl() {
		return new FacebookManager_impl_full();
	}

	@Override
	public Class<?> getAppClass()
	{
		return BFGActivity.class;
	}

	@Override
	public String getAppPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public boolean getDebug()
	{
		return false;
	}

	@Override
	public ExpansionPackManager_impl_base getExpansionManagerImpl() {
		// No expansion pack manager is supplied, so the framework receives null for that feature.
		return null;
	}

	@Override
	public boolean isAdvertisingIdIgnored() {
		return true;
	}
}
