// Stand-in for androidx ActivityResultContracts: the permission request contract, carried out by AppCompatActivity.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
	public static final class RequestPermission {
	}
}
