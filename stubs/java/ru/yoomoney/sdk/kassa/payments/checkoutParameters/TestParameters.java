// Stand-in for the YooKassa SDK TestParameters: logging and test-environment switches of the checkout.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

public class TestParameters {
	public TestParameters(boolean showLogs) {
	}

	public TestParameters(boolean showLogs, boolean googlePayTestEnvironment) {
	}
}
