/*
 * Gives presenters the activity, billing client and billing-readiness flag they need to run
 * purchases.
 */
package com.cyrelor.reader.subscription;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

public interface BillingHost {

    Activity getActivity();

    BillingClient getBillingClient();

    boolean isBillingReady();

}
