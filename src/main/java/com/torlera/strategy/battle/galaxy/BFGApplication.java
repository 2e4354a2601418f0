/*
 * Application subclass that adds nothing to startup beyond the platform's own onCreate.
 */
package com.torlera.strategy.battle.galaxy;

import android.app.Application;

public class BFGApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
