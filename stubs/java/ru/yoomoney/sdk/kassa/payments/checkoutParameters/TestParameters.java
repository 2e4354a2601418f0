// Stand-in for the YooKassa SDK TestParameters: logging and test-environment switches of the checkout.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

public class TestParameters {
	public final boolean showLogs;
	public final boolean googlePayTestEnvironment;

	public TestParameters(boolean showLogs) {
		this(showLogs, false);
	}

	public TestParameters(boolean showLogs, boolean googlePayTestEnvironment) {
		this.showLogs = showLogs;
		this.googlePayTestEnvironment = googlePayTestEnvironment;
	}
}
