/*
 * Binds to the Play billing service and runs one purchase at a time through it.
 * connectToBillingService binds asynchronously, and the connection sets the service when it
 * arrives. purchase asks for a buy intent with a random payload, remembers the item, payload and
 * callback, then launches the buy screen. The owning activity must pass its results to
 * onActivityResult, which consumes the pending callback and checks the product id and payload
 * before calling it. disconnectFromService unbinds and clears the service.
 */
package com.minodor.animatemefree;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.minodor.animatemefree.fragments.Animations;

import org.json.JSONObject;

import java.util.UUID;

/**
 * In-app billing through Google Play's billing service. A purchase runs the service's buy intent;
 * the callback runs only when its result reports the item bought. Without a billing service
 * nothing is bought.
 */
public class IABHelper {

    /**
     * Marks the buy screen's result, so onActivityResult can tell it apart from the activity's
     * other results.
     */
    static final int PURCHASE_REQUEST_CODE = 7311;

    private final Activity activity;
    /**
     * Set once the binding completes and cleared on disconnect; while it is null, purchase does
     * nothing.
     */
    private IInAppBillingService service;
    /**
     * The pending fields describe the purchase in progress; a new purchase overwrites them, so
     * only the latest callback can ever run.
     */
    private String pendingSku;
    private String pendingPayload;
    private Animations.SimpleCallback pendingCallback;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public IABHelper(Activity activity) {
        this.activity = activity;
    }

    public void connectToBillingService() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Binding is asynchronous, so service stays null until onServiceConnected; a purchase made
        // right after this call returns without effect.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isServiceConnected() {
        return service != null;
    }

    public void disconnectFromService() {
        // Must follow connectToBillingService, since it unbinds the same connection.
        activity.unbindService(connection);
        service = null;
    }

    public void purchase(String sku, Animations.SimpleCallback callback) {
        if (service == null) {
            return;
        }
        try {
            // A fresh random payload per purchase, which the result must echo back to match this
            // request.
            String payload = UUID.randomUUID().toString();
            // 3 is the billing API version passed to the service, and "inapp" asks for a one-time
            // item.
            Bundle buy = service.getBuyIntent(3, activity.getPackageName(), sku, "inapp", payload);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // A non-zero response code or a missing intent ends the purchase silently, and the
            // callback is never stored.
            if (buy.getInt("RESPONSE_CODE", -1) != 0 || buyIntent == null) {
                return;
            }
            // Recorded before launching, because the result arrives later in onActivityResult.
            pendingSku = sku;
            pendingPayload = payload;
            pendingCallback = callback;
            // The result comes to the activity with PURCHASE_REQUEST_CODE, and the activity must
            // forward it here.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for the purchase request code; the callback runs once when the result
     * reports the pending item bought with the payload sent.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        Animations.SimpleCallback callback = pendingCallback;
        // Cleared before any check, so one launch can run its callback at most once, even if the
        // result fails or repeats.
        pendingCallback = null;
        if (callback != null && resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            try {
                JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                // For example, purchase data of {"productId": sku, "developerPayload": payload}
                // matches; any other item or payload leaves the callback unrun.
                if (pendingSku.equals(purchase.optString("productId"))
                        && pendingPayload.equals(purchase.optString("developerPayload"))) {
                    callback.onEvent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // True even when the purchase failed or was cancelled, so the caller knows the result was
        // handled here.
        return true;
    }
}
