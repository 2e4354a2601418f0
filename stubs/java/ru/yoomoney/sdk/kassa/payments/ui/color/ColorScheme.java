// Stand-in for the YooKassa SDK ColorScheme: the accent color of the SDK's screens.
package ru.yoomoney.sdk.kassa.payments.ui.color;

public class ColorScheme {
	public final int primaryColor;

	public ColorScheme(int primaryColor) {
		this.primaryColor = primaryColor;
	}

	public static ColorScheme getDefaultScheme() {
		return new ColorScheme(0xFF0070F0);
	}
}
