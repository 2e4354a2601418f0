// Stand-in for the YooKassa SDK SavePaymentMethod: whether the payment method is kept for later payments.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

public enum SavePaymentMethod {
	OFF
}
