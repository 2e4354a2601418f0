// Stand-in for the YooKassa SDK GooglePayParameters: Google Pay settings, unused as Google Pay is not offered here.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters;

public class GooglePayParameters {
}
