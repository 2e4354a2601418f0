// Stand-in for the MRGS Didomi wrapper: setup reports ready and the consent status on the main thread; consent is required and vendors enabled as the settings say.
package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings (system properties): didomi.consentRequired (false by default, read at each call) and
 * didomi.enabledVendors (comma-separated vendor ids, none by default, read at setup).
 */
public class MRGSDidomi {
	private static final MRGSDidomi INSTANCE = new MRGSDidomi();

	private final List<DidomiEventListener> listeners = new ArrayList<>();
	private MRGSDidomiListener didomiListener;
	private UserStatus userStatus;
	private boolean ready;
	/** How often the preferences screen was shown. */
	public int preferencesShown;

	public static MRGSDidomi getInstance() {
		return INSTANCE;
	}

	public void addEventListener(DidomiEventListener listener) {
		listeners.add(listener);
	}

	public void removeEventListener(DidomiEventListener listener) {
		listeners.remove(listener);
	}

	public void setOnDidomiListener(MRGSDidomiListener listener) {
		didomiListener = listener;
	}

	public void setup(Context context, DidomiInitializeParameters parameters) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (parameters.apiKey == null || parameters.apiKey.isEmpty()) {
				for (DidomiEventListener l : new ArrayList<>(listeners))
					l.error(new ErrorEvent("Didomi API key is missing"));
				return;
			}
			String vendors = System.getProperty("didomi.enabledVendors", "");
			userStatus = new UserStatus(new HashSet<>(vendors.isEmpty() ? List.of() : Arrays.asList(vendors.split(","))));
			ready = true;
			for (DidomiEventListener l : new ArrayList<>(listeners))
				l.ready(new ReadyEvent());
			if (didomiListener != null)
				didomiListener.onReceiveConsentStatus();
		});
	}

	public void showNotice(Activity activity) {
		if (isConsentRequired())
			for (DidomiEventListener l : new ArrayList<>(listeners))
				l.showNotice(new ShowNoticeEvent());
	}

	public void showPreferences(Activity activity) {
		if (!ready)
			throw new IllegalStateException("Didomi is not ready");
		preferencesShown++;
		for (DidomiEventListener l : new ArrayList<>(listeners))
			l.showPreferences(new ShowPreferencesEvent());
	}

	public boolean isConsentRequired() {
		return Boolean.getBoolean("didomi.consentRequired");
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}

	private Set<String> enabledVendors() {
		return userStatus == null ? Set.of() : userStatus.getVendors().getGlobal().getEnabled();
	}

	/** Without required consent advertising is allowed; with it, once any vendor is enabled. */
	public boolean hasAcceptedAdvertising() {
		return !isConsentRequired() || !enabledVendors().isEmpty();
	}

	/** Personalised ads need the "google" vendor when consent is required. */
	public boolean hasAcceptedPersonalizedAdvertising() {
		return !isConsentRequired() || enabledVendors().contains("google");
	}
}
