// Stand-in for the YooKassa SDK's checkout screens: pick a payment method to get a token, or confirm a payment; back cancels.
package ru.yoomoney.sdk.kassa.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class CheckoutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		layout.addView(text);
		String confirmationUrl = intent.getStringExtra("confirmationUrl");
		if (confirmationUrl != null) {
			// Confirmation: the user confirms the payment of this URL, the payment itself is checked by the app.
			text.setText(intent.getStringExtra("paymentMethodType") + ": " + confirmationUrl);
			Button confirm = addButton(layout, "Confirm", new Intent());
			confirm.setTextColor(intent.getIntExtra("primaryColor", 0));
		} else {
			// Tokenization: each offered method answers a new token for this shop's payment.
			text.setText(intent.getStringExtra("title") + "\n" + intent.getStringExtra("amount"));
			for (String method : intent.getStringArrayExtra("paymentMethodTypes"))
				addButton(layout, method, new Intent().putExtra("paymentMethodType", method)
						.putExtra("paymentToken", intent.getStringExtra("shopId") + "-" + method + "-" + UUID.randomUUID()));
		}
		setContentView(layout);
	}

	private Button addButton(LinearLayout layout, String label, Intent result) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(v -> {
			setResult(RESULT_OK, result);
			finish();
		});
		layout.addView(button);
		return button;
	}
}
