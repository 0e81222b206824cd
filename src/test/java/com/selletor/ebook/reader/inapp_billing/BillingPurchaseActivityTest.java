/*
 * Launches BillingPurchaseActivity for one product and collects every BillingPurchaseResult that
 * BillingManager passes to its observers. It checks that at least one result came, that each
 * result is the failure code 1100, and that billing reports itself unsupported.
 */
package com.selletor.ebook.reader.inapp_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.StoreBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseActivityTest {
    @Test
    public void purchaseAttemptEndsUnpaid() {
        final List<BillingPurchaseResult> results = new ArrayList<BillingPurchaseResult>();
        BillingManager billing = ((PBApplication) RuntimeEnvironment.getApplication()).getBillingManager();
        // The observer is registered before the activity starts, so no result published during
        // setup is missed.
        billing.addObserver((o, data) -> results.add((BillingPurchaseResult) data));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingPurchaseActivity.class)
                .putExtra(BillingManager.EXTRA_PRODUCT_ID, new BillingRequestId("CID0001", "product.cid0001"))
                .putExtra(BillingManager.EXTRA_IS_RESTART_BILLING, false);
        // setup runs the activity through create, start and resume, and the purchase attempt
        // starts from there without further input.
        Robolectric.buildActivity(BillingPurchaseActivity.class, intent).setup();
        StoreBackend.await(() -> !results.isEmpty());

        assertFalse(results.isEmpty());
        for (BillingPurchaseResult r : results) {
            // 1000 is a completed purchase; every answer here is a failure.
            assertEquals(1100, r.mResult);
        }
        // Billing reports itself unsupported after the attempt.
        assertTrue(!BillingManager.isBillingSupported());
    }
}
