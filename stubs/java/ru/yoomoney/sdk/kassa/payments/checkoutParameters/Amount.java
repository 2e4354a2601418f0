// Stand-in for the YooKassa SDK Amount: a sum of money in one currency.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

import java.math.BigDecimal;
import java.util.Currency;

public class Amount {
	public final BigDecimal value;
	public final Currency currency;

	public Amount(BigDecimal value, Currency currency) {
		this.value = value;
		this.currency = currency;
	}

	@Override
	public String toString() {
		return value.toPlainString() + " " + currency.getCurrencyCode();
	}
}
