// Stand-in for MRGS GDPR: asks for the agreement in an AlertDialog over the activity (positive accepts, negative declines) and remembers an acceptance.
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import games.my.mrgs.MRGSError;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The acceptance is kept in the "mrgs_gdpr" shared preferences. There is no location here, so
 * every user is asked as an EU user would be.
 */
public class MRGSGDPR {
	private static final String PREFS = "mrgs_gdpr";
	private static final MRGSGDPR INSTANCE = new MRGSGDPR();

	public interface ShouldShowAgreementListener {
		void onResult(MRGSGDPRShowReason reason, MRGSGDPRAgreement acceptedAgreement);
	}

	public interface ShowAgreementListener {
		void onResult(MRGSGDRPShowResult result, MRGSError error);
	}

	public static MRGSGDPR getInstance() {
		return INSTANCE;
	}

	public void setup(Context context, String appId, String appSecret) {
	}

	public void onlyEU(boolean onlyEU) {
	}

	public MRGSGDPRAgreement getAcceptedAgreement(Context context) {
		if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("accepted_at"))
			return null;
		return new MRGSGDPRAgreement();
	}

	public void shouldShowAgreement(Activity activity, ShouldShowAgreementListener listener) {
		MRGSGDPRAgreement accepted = getAcceptedAgreement(activity);
		new Handler(Looper.getMainLooper()).post(() ->
				listener.onResult(accepted == null ? MRGSGDPRShowReason.INITIAL : MRGSGDPRShowReason.NONE, accepted));
	}

	public void showAgreement(Activity activity, MRGSGDPRShowParams params, ShowAgreementListener listener) {
		String page;
		try (InputStream in = activity.getAssets().open(params.initialAgreementFile)) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			listener.onResult(null, new MRGSError());
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY))
				.setCancelable(false)
				.setPositiveButton("Accept", (dialog, which) -> {
					activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
							.putLong("accepted_at", System.currentTimeMillis()).apply();
					listener.onResult(new MRGSGDRPShowResult(), null);
				})
				.setNegativeButton("Decline", (dialog, which) -> listener.onResult(null, new MRGSError()))
				.show();
	}
}
