// Stand-in for MRGService: logs the start with its parameters and starts the AppsFlyer module when given.
package games.my.mrgs;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.List;

public class MRGService {
	public static void service(Context context, MRGServiceParams serviceParams, List<MRGSModuleParams> modules) {
		Log.i("MRGService", "service(" + serviceParams.appId + ", " + modules.size() + " modules)");
		for (MRGSModuleParams module : modules) {
			if (module instanceof MRGSAppsFlyerParams)
				MRGSAnalytics.getInstance().getAppsFlyer().start((MRGSAppsFlyerParams) module);
		}
	}
}
