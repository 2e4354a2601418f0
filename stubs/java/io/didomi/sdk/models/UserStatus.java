// Stand-in for Didomi's UserStatus: the user's consent state, here the globally enabled vendor ids.
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.Set;

/**
 * Unlike Didomi's UserStatus, this stub holds no purposes, only enabled vendors.
 */
public class UserStatus {
	private final Vendors vendors;

	public UserStatus(Set<String> enabledVendorIds) {
		vendors = new Vendors(new Ids(Collections.unmodifiableSet(enabledVendorIds)));
	}

	public Vendors getVendors() {
		return vendors;
	}

	public static class Vendors {
		private final Ids global;

		Vendors(Ids global) {
			this.global = global;
		}

		public Ids getGlobal() {
			return global;
		}
	}

	public static class Ids {
		private final Set<String> enabled;

		Ids(Set<String> enabled) {
			this.enabled = enabled;
		}

		public Set<String> getEnabled() {
			return enabled;
		}
	}
}
