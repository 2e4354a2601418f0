// Stand-in for the MRGS tracker: records the events it is given.
package games.my.mrgs.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MRGSTracker {
	public static final List<String> events = new ArrayList<>();

	public static void trackEvent(String name, Map<String, String> params) {
		events.add(name);
		Log.i("MRGSTracker", "trackEvent(" + name + ", " + params + ")");
	}
}
