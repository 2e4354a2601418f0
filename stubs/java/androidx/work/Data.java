// Stand-in for WorkManager's Data: the key-value input handed to a Worker.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
	private final Map<String, Object> mValues;

	private Data(Map<String, Object> values) { mValues = values; }

	public int getInt(String key, int defaultValue) {
		Object value = mValues.get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = mValues.get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public String getString(String key) {
		Object value = mValues.get(key);
		return value instanceof String ? (String) value : null;
	}

	public static final class Builder {
		private final Map<String, Object> mValues = new HashMap<>();

		public Builder putInt(String key, int value) { mValues.put(key, value); return this; }
		public Builder putBoolean(String key, boolean value) { mValues.put(key, value); return this; }
		public Builder putString(String key, String value) { mValues.put(key, value); return this; }
		/**
		 * Unlike WorkManager's Data, which throws when the serialized values exceed 10240 bytes,
		 * this build copies any amount.
		 */
		public Data build() { return new Data(new HashMap<>(mValues)); }
	}
}
