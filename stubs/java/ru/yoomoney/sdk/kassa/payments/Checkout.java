// Stand-in for the YooKassa SDK Checkout: intents for the SDK's tokenization and confirmation screens and reading their result.
package ru.yoomoney.sdk.kassa.payments;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters;
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.TestParameters;
import ru.yoomoney.sdk.kassa.payments.ui.color.ColorScheme;

public final class Checkout {
	/**
	 * testParameters is ignored in this stub, so showLogs turns on no logging, unlike the YooKassa
	 * SDK, which reads it for its logs and test settings.
	 */
	public static Intent createTokenizeIntent(Context context, PaymentParameters paymentParameters, TestParameters testParameters) {
		ArrayList<String> methods = new ArrayList<>();
		for (PaymentMethodType type : PaymentMethodType.values())
			if (paymentParameters.paymentMethodTypes.contains(type))
				methods.add(type.name());
		return new Intent(context, CheckoutActivity.class)
				.putExtra("title", paymentParameters.title)
				.putExtra("amount", paymentParameters.amount.toString())
				.putExtra("shopId", paymentParameters.shopId)
				.putExtra("paymentMethodTypes", methods.toArray(new String[0]));
	}

	public static Intent createConfirmationIntent(Context context, String confirmationUrl, PaymentMethodType paymentMethodType,
			String clientApplicationKey, String shopId, ColorScheme colorScheme, TestParameters testParameters) {
		return new Intent(context, CheckoutActivity.class)
				.putExtra("confirmationUrl", confirmationUrl)
				.putExtra("paymentMethodType", paymentMethodType.name())
				.putExtra("shopId", shopId)
				.putExtra("primaryColor", colorScheme.primaryColor);
	}

	/** Throws when the intent is not a tokenization result. */
	public static TokenizationResult createTokenizationResult(Intent data) {
		String token = data.getStringExtra("paymentToken");
		String method = data.getStringExtra("paymentMethodType");
		if (token == null || method == null)
			throw new IllegalArgumentException("Intent holds no tokenization result");
		return new TokenizationResult(token, PaymentMethodType.valueOf(method));
	}
}
