// Stand-in for MRGS users: logs the current user id.
package games.my.mrgs;

import android.util.Log;

public class MRGSUsers {
	private static final MRGSUsers INSTANCE = new MRGSUsers();

	public static MRGSUsers getInstance() {
		return INSTANCE;
	}

	public void setUserId(String id) {
		Log.i("MRGSUsers", "setUserId(" + id + ")");
	}
}
