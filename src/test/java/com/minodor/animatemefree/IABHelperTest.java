/*
 * Tests how Main drives IABHelper, the billing helper it keeps in its private iabHelper field:
 * binding the billing service on start, passing activity results on, and buying video export
 * through the Animations page's callback. With no service registered, the bind intent is recorded
 * but never connects, so a purchase request does nothing. The third test registers its own
 * IInAppBillingService stub with the shadow application, so the next Main's bind succeeds and
 * getBuyIntent answers. A purchase counts only when a RESULT_OK result carrying the payload the
 * stub captured comes back under PURCHASE_REQUEST_CODE; a repeat of the same result does not count
 * again.
 */
package com.minodor.animatemefree;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.minodor.animatemefree.activities.Main;
import com.minodor.animatemefree.fragments.Animations;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IABHelperTest {

    /**
     * The bind action; the stub registered in the third test must use this exact action and
     * package for the bind to resolve.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * JUnit creates a new instance for each test, so payload and bought start empty, and
     * Robolectric gives each test a fresh application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The developer payload that getBuyIntent received, echoed back in the purchase result.
     */
    private String payload;
    /**
     * How many times the buy callback's onEvent ran.
     */
    private int bought;

    @Before
    public void noServer() {
        // Nothing listens here: the push and sign-in threads Main starts fail at once.
        prefs.edit().putString("server_url", "http://127.0.0.1:1/").commit();
    }

    /**
     * setup takes Main through create, start and resume, and the helper starts its bind during
     * this.
     */
    private ActivityController<Main> startMain() {
        return Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
    }

    private static IABHelper helper(Main main) {
        // Reads Main's private iabHelper field by reflection.
        return ReflectionHelpers.getField(main, "iabHelper");
    }

    /** The pager's Animations page callback, the way the page asks Main to buy. */
    private static Animations.Callback animationsCallback(Main main) {
        // Finds the Animations page among Main's fragments. Its private callback is Main's
        // implementation, so calling it follows the path a tap on the page takes.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Animations) {
                return ReflectionHelpers.getField(fragment, "callback");
            }
        }
        throw new AssertionError("No Animations page");
    }

    private final Animations.SimpleCallback buy = new Animations.SimpleCallback() {
        @Override
        public void onEvent() {
            bought++;
        }
    };

    @Test
    public void startsConnectingAndClosesWithoutBillingService() {
        ActivityController<Main> controller = startMain();

        // The first started service is the bind. Its package restricts the intent to the billing
        // app's package.
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(BIND, bind.getAction());
        assertEquals("com.android.vending", bind.getPackage());
        // Nothing answers the bind here, so the helper never sees a connection.
        assertFalse(helper(controller.get()).isServiceConnected());

        // Tearing down a Main whose bind never connected must still complete.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void activityResultsPassThroughToSignIn() {
        Main main = startMain().get();
        main.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Main.ACCOUNT_LOGIN_REQUEST_CODE, chooser.requestCode);
        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com");

        // IABHelper's own code is taken (a cancelled flow has no data), others are passed on.
        assertTrue(helper(main).onActivityResult(IABHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null));
        // Main routes this code to the helper, so the account extra in this RESULT_OK is not
        // treated as a sign-in and no username is stored.
        shadowOf(main).callOnActivityResult(IABHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, account);
        assertNull(prefs.getString("authentication_username", null));

        // Answering the chooser delivers the result under ACCOUNT_LOGIN_REQUEST_CODE, which
        // reaches sign-in and stores the account name even though no server is reachable.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, account);
        assertEquals("someone@example.com", prefs.getString("authentication_username", null));
    }

    @Test
    public void buyVideoExportOnlyWithBillingServiceAndPurchasedResult() throws Exception {
        // No billing service answers: nothing is bought.
        Main unpaid = startMain().get();
        // With no connected service, no IntentSender is launched and the callback's onEvent never
        // runs.
        animationsCallback(unpaid).purchaseVideoExport(buy);
        assertNull(shadowOf(unpaid).getLastIntentSenderRequest());
        assertEquals(0, bought);

        // The test's own billing service answers a buy intent.
        IInAppBillingService.Stub service = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                payload = developerPayload;
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy." + sku), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        };
        // Only a Main started after this registration binds to the stub; the earlier unpaid Main
        // keeps its unconnected helper.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        Animations.Callback callback = animationsCallback(main);

        callback.purchaseVideoExport(buy);
        // Main launches the BUY_INTENT's IntentSender under PURCHASE_REQUEST_CODE, and a cancelled
        // result leaves bought at 0.
        assertEquals(IABHelper.PURCHASE_REQUEST_CODE, shadowOf(main).getLastIntentSenderRequest().requestCode);
        shadowOf(main).callOnActivityResult(IABHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(0, bought);

        callback.purchaseVideoExport(buy);
        // A purchase result holds RESPONSE_CODE 0 and purchase data JSON with productId
        // export_videos and the captured payload.
        Intent purchased = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("productId", "export_videos").put("developerPayload", payload).toString());
        shadowOf(main).callOnActivityResult(IABHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, purchased);
        // The same result delivered a second time still leaves exactly one purchase.
        shadowOf(main).callOnActivityResult(IABHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, purchased);
        assertEquals(1, bought);

        controller.pause().stop().destroy();
        // After destroy, one connection is unbound, the one this Main bound; the unpaid Main is
        // never destroyed.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
