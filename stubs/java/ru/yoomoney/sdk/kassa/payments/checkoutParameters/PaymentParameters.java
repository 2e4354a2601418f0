// Stand-in for the YooKassa SDK PaymentParameters: what the checkout screen offers, for how much, to which shop.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

import java.util.Set;

public class PaymentParameters {
	public final Amount amount;
	public final String title;
	public final String shopId;
	public final Set<PaymentMethodType> paymentMethodTypes;

	public PaymentParameters(Amount amount, String title, String subtitle, String clientApplicationKey, String shopId,
			SavePaymentMethod savePaymentMethod, Set<PaymentMethodType> paymentMethodTypes, String gatewayId,
			String customReturnUrl, String userPhoneNumber, GooglePayParameters googlePayParameters,
			String authCenterClientId, String customerId) {
		this.amount = amount;
		this.title = title;
		this.shopId = shopId;
		this.paymentMethodTypes = paymentMethodTypes;
	}
}
