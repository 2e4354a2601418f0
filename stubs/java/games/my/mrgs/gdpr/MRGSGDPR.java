// Stand-in for MRGS GDPR: asks for the agreement in an AlertDialog over the activity (positive accepts, negative declines) and remembers an acceptance.
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

	private String appId;
	private boolean onlyEU;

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
		this.appId = appId;
	}

	public void onlyEU(boolean onlyEU) {
		this.onlyEU = onlyEU;
	}

	public MRGSGDPRAgreement getAcceptedAgreement(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains("accepted_at"))
			return null;
		return new MRGSGDPRAgreement(prefs.getString("app_id", null), prefs.getLong("accepted_at", 0));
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
			listener.onResult(null, new MRGSError(1, "Cannot read agreement: " + e));
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY))
				.setCancelable(false)
				.setPositiveButton("Accept", (dialog, which) -> {
					long now = System.currentTimeMillis();
					activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
							.putString("app_id", appId).putLong("accepted_at", now).apply();
					listener.onResult(new MRGSGDRPShowResult(new MRGSGDPRAgreement(appId, now)), null);
				})
				.setNegativeButton("Decline", (dialog, which) -> listener.onResult(null, new MRGSError(2, "User declined the agreement")))
				.show();
	}
}
