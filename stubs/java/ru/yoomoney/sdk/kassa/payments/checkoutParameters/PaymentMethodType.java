// Stand-in for the YooKassa SDK PaymentMethodType: the ways a payment can be made.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

public enum PaymentMethodType {
	BANK_CARD,
	SBP,
	SBERBANK
}
