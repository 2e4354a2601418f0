// Stand-in for androidx AppCompatActivity: a plain framework Activity with the activity-result launcher for permission requests.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class AppCompatActivity extends Activity {
	private static final int FIRST_REQUEST_CODE = 0x7100;
	private final SparseArray<ActivityResultCallback<Boolean>> mPermissionCallbacks = new SparseArray<>();

	/**
	 * Unlike androidx, which throws when an activity registers after it has started, this stub
	 * registers at any time, taking request codes from 0x7100 upward.
	 */
	public final ActivityResultLauncher<String> registerForActivityResult(ActivityResultContracts.RequestPermission contract,
			ActivityResultCallback<Boolean> callback) {
		final int requestCode = FIRST_REQUEST_CODE + mPermissionCallbacks.size();
		mPermissionCallbacks.put(requestCode, callback);
		return new ActivityResultLauncher<String>() {
			@Override
			public void launch(String permission) {
				requestPermissions(new String[]{permission}, requestCode);
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ActivityResultCallback<Boolean> callback = mPermissionCallbacks.get(requestCode);
		if (callback != null)
			callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}
}
