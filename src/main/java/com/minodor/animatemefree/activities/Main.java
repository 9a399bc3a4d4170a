/*
 * Hosts the main screen: a toolbar, a two-page tab pager of animation and figure lists with a
 * floating action button, a banner ad and an interstitial ad, plus Google sign-in, push
 * registration and in-app billing. onCreate wires the views and then runs checkPlayServices, which
 * stores a "play_services" flag in default shared preferences that initializeGCM and
 * selectGoogleAccount read, so that call must come first. Sign-in goes account picker, then
 * onActivityResult, then completeLoginFlow on a worker thread, keeping "authentication_username"
 * and "authenticated" in the same preferences. The pager adapter gives its fragments callbacks
 * that put item opens behind a randomly gated interstitial and send purchases to IABHelper.
 */
package com.minodor.animatemefree.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.minodor.animatemefree.AnimationPlayer;
import com.minodor.animatemefree.App;
import com.minodor.animatemefree.EventCallback;
import com.minodor.animatemefree.IABHelper;
import com.minodor.animatemefree.R;
import com.minodor.animatemefree.Server;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.fragments.Animations;
import com.minodor.animatemefree.fragments.Figures;
import com.minodor.animatemefree.fragments.FragmentCallback;
import com.minodor.animatemefree.fragments.Store;
import com.minodor.animatemefree.views.SlidingTabLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Random;

public class Main extends AppCompatActivity {

    FloatingActionButton floatingActionButton;
    ViewPager viewPager;
    /**
     * Kept so fab_click can reach the cached fragments through getAnimationFragment and
     * getFiguresFragment.
     */
    ScreenSlidePagerAdapter viewPagerAdapter;
    /**
     * One interstitial shared by both fragment callbacks; it is loaded again after each close so
     * the next open has an ad ready.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Null until initializeInAppBilling runs, which is why onDestroy, the purchase path and
     * onActivityResult each check it first.
     */
    IABHelper iabHelper;

    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request codes that onActivityResult uses to tell the account picker's result apart from the
     * permission-recovery screen started in completeLoginFlow.
     */
    public final static int ACCOUNT_LOGIN_REQUEST_CODE = 1532;
    public final static int ACCOUNT_AUTHENTICATE_PERMISSIONS_REQUEST_CODE = 1454;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        //Set up floating action button
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(fab_click);

        //Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The assignment inside the argument keeps a reference to the adapter for fab_click.
        viewPager.setAdapter(viewPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        //declare login button
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGoogleAccount();
            }
        });

        //Setup SlidingTabLayout
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // A fully transparent divider color hides the dividers.
        tabs.setSelectedIndicatorColors(Color.WHITE);
        tabs.setDividerColors(Color.TRANSPARENT);
        tabs.setViewPager(viewPager);

        //animate floating action button based on viewpager
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float v, int pixels) {
                // While the pager reports page 1 as the leftmost visible page, the button moves
                // left by the scroll offset in pixels so it leaves with the page; on page 0 it is
                // pinned back to 0.
                if (page == 1) {
                    floatingActionButton.setTranslationX(-pixels);
                } else if (page == 0) {
                    floatingActionButton.setTranslationX(0);
                }

            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        //setup adview

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Requests from the listed test device get test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

        mAdView.loadAd(adRequest);

        //Setup interrestial view
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        // Load ads into Interstitial Ads
        reloadInterstitial();

        //Check play services
        checkPlayServices();
        // Hides the sign-in layout when an earlier login already set "authenticated".
        setupGoogleLogin();

        // Must follow checkPlayServices, which has just written the "play_services" flag this
        // method reads.
        initializeGCM();

        initializeInAppBilling();


    }

    /**
     * Each call builds a new request and loads the shared interstitial again; the fragment
     * callbacks call it after an ad closes.
     */
    private void reloadInterstitial() {
        AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mInterstitialAd.loadAd(interstitialRequest);
    }

    /**
     * Allows an ad on about three of four opens: a fresh Random gives a float in [0, 1), so 0.6
     * gives true and 0.8 gives false.
     */
    private boolean canShowInterstitial() {
        Random rand = new Random();
        return rand.nextFloat() < 0.75f;
    }

    private void initializeGCM() {

        // Registration runs only when the Play services check passed.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("play_services", false)) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String regID = prefs.getString("gcm_registration_id", "");

            final int currentAppVersion = Utilities.getAppVersion(this);

            // Registers again when no id is stored or the app version has changed; a missing
            // stored version reads as Integer.MIN_VALUE, which never matches a real version, so
            // the first run always registers.
            if (regID.isEmpty() || currentAppVersion != prefs.getInt("gcm_registration_id_app_version", Integer.MIN_VALUE)) {

                //Check if something changed and generate new id
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {


                            // GoogleCloudMessaging.register blocks on the network, which is why
                            // this runs on its own thread.
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Main.this);
                            String registrationID = gcm.register(GCM_SENDER_ID);
                            Server.sendGCM(Main.this, registrationID);

                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("gcm_registration_id", registrationID);
                            edit.putInt("gcm_registration_id_app_version", currentAppVersion);
                            // The id and version are stored only after sending to the server
                            // returned without error, so a failed attempt leaves the old values
                            // and is tried again on the next onCreate.
                            edit.commit();
                        } catch (Exception e) {

                            // Any failure is only printed; nothing is stored and the UI is not
                            // told.
                            e.printStackTrace();
                        }
                    }
                };

                new Thread(runnable).start();

            }
        }
    }

    private void initializeInAppBilling() {

        // Connects to the billing service at startup so purchases and onActivityResult can use the
        // helper later.
        iabHelper = new IABHelper(this);
        iabHelper.connectToBillingService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only when a connection exists.
        if (iabHelper != null && iabHelper.isServiceConnected()) {
            iabHelper.disconnectFromService();
        }

    }

    private void iab_buy_export_videos(Animations.SimpleCallback callback) {

        // Does nothing if billing was never set up, so the callback is not invoked in that case.
        if (iabHelper != null) {
            iabHelper.purchase("export_videos", callback);
        }
    }

    private boolean checkPlayServices() {
        // Records the outcome in "play_services": false when services are missing, true otherwise.
        // A recoverable error shows the Play services dialog; any other error shows a toast and
        // closes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, "This device is not supported", Toast.LENGTH_SHORT).show();
                finish();
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("play_services", false).apply();
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("play_services", true).apply();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {

        //Handle in app biling events first; only unhandled results reach the login flow
        if (iabHelper != null && !iabHelper.onActivityResult(requestCode, responseCode, data)) {

            //Handle google play events
            if (requestCode == ACCOUNT_LOGIN_REQUEST_CODE && responseCode == RESULT_OK) {
                // The account picker returns the chosen account name under
                // AccountManager.KEY_ACCOUNT_NAME; it is saved because completeLoginFlow reads it
                // back from preferences.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("authentication_username", accountName).apply();

                // Results are handled only when iabHelper exists and reports it did not use them.
                // A picked account or a granted permission screen both lead into
                // completeLoginFlow, which then asks for a token again.
                completeLoginFlow();

            } else if (requestCode == ACCOUNT_AUTHENTICATE_PERMISSIONS_REQUEST_CODE && responseCode == RESULT_OK) {

                completeLoginFlow();
            }
        }
    }

    private void setupGoogleLogin() {
        // The sign-in layout stays visible unless an earlier login set "authenticated".
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("authenticated", false)) {
            findViewById(R.id.layout_sign_in).setVisibility(View.GONE);
        }
    }

    public void selectGoogleAccount() {

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("play_services", false)) {
            // Shows only accounts of type "com.google"; the choice comes back to onActivityResult
            // under ACCOUNT_LOGIN_REQUEST_CODE.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, ACCOUNT_LOGIN_REQUEST_CODE);
        }
    }

    public void completeLoginFlow() {

        // GoogleAuthUtil.getToken blocks and must not run on the main thread, so the whole
        // exchange runs on a new thread and every view or dialog change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the account name saved by onActivityResult; it falls back to an empty
                // string if none was saved.
                String email = PreferenceManager.getDefaultSharedPreferences(Main.this).getString("authentication_username", "");


                // The catch order matters: GooglePlayServicesAvailabilityException extends
                // UserRecoverableAuthException, which extends GoogleAuthException, so the most
                // specific ones must come first or the general handler would take them.
                try {
                    String authToken = GoogleAuthUtil.getToken(Main.this, email, "oauth2:" + "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");

                    // The token counts as a login only if the server accepts it; if it rejects it,
                    // the token is cleared from the local cache so the next getToken fetches a new
                    // one instead of the same one.
                    if (Server.authenticateUser(Main.this, authToken)) {

                        // The toast and hiding of the sign-in layout happen only on the first
                        // successful login, while the flag is still false; the posted runnable
                        // then starts completeLoginFlow once more.
                        if (!PreferenceManager.getDefaultSharedPreferences(Main.this).getBoolean("authenticated", false)) {
                            //Show the user that he/she has been logged in
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Main.this, "You are now logged in :)", Toast.LENGTH_SHORT).show();
                                    findViewById(R.id.layout_sign_in).setVisibility(View.GONE);
                                    completeLoginFlow();
                                }
                            });
                        }
                        // Set after the UI runnable is posted, so the first-login check above sees
                        // the old value.
                        PreferenceManager.getDefaultSharedPreferences(Main.this).edit().putBoolean("authenticated", true).apply();
                    } else {
                        //Our server could not authenticate us so we should remove the authToken
                        GoogleAuthUtil.clearToken(Main.this, authToken);
                    }

                } catch (final GooglePlayServicesAvailabilityException playEx) {

                    // Shows the Play services error dialog for the status code carried by the
                    // exception, then marks the user as not logged in.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                                    playEx.getConnectionStatusCode(),
                                    Main.this,
                                    4135);

                            alert.show();
                        }
                    });

                    PreferenceManager.getDefaultSharedPreferences(Main.this).edit().putBoolean("authenticated", false).apply();


                } catch (UserRecoverableAuthException userAuthEx) {


                    // Start the user recoverable action using the intent returned by
                    // getIntent()
                    startActivityForResult(
                            userAuthEx.getIntent(),
                            ACCOUNT_AUTHENTICATE_PERMISSIONS_REQUEST_CODE);

                    // The recovery intent lets the user grant the requested scopes; an OK result
                    // comes back as ACCOUNT_AUTHENTICATE_PERMISSIONS_REQUEST_CODE and runs
                    // completeLoginFlow again, which retries the token.
                    PreferenceManager.getDefaultSharedPreferences(Main.this).edit().putBoolean("authenticated", false).apply();


                } catch (IOException transientEx) {
                    // network or server error
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Network or server errors only show a dialog and leave the
                            // "authenticated" flag as it was.
                            AlertDialog.Builder ad = new AlertDialog.Builder(Main.this);
                            ad.setTitle("Login error");
                            ad.setMessage("Network error");
                            ad.setPositiveButton(android.R.string.ok, null);
                            ad.show();
                        }
                    });


                } catch (GoogleAuthException authEx) {
                    // authentication failure
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder ad = new AlertDialog.Builder(Main.this);
                            ad.setTitle("Login error");
                            ad.setMessage("Could'nt connect to google :(");
                            ad.setPositiveButton(android.R.string.ok, null);
                            ad.show();
                        }
                    });

                }
            }
        }).start();


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Settings is handled here and reported as consumed; the share item starts
            // AnimationPlayer and the method then returns the superclass result.
            Intent action = new Intent(this, Settings.class);
            startActivity(action);
            return true;
        } else if (id == R.id.action_open_share) {
            Intent action = new Intent(this, AnimationPlayer.class);
            startActivity(action);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and caches one fragment per page and gives each its callbacks; getCount limits the
     * pager to positions 0 and 1.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        /**
         * Cached so the pager and fab_click use the same instance that holds the callbacks.
         */
        private Animations animationsFragment;
        private Store storeFragment;
        private Figures figuresFragment;


        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** The page the pager last handed out; after the activity is recreated it is a restored one. */
        private Object restoredPage;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment the FragmentManager already holds, without
            // calling getItem, and calls getItem only when there is none. Keeping the result here
            // lets getItem take over a restored fragment instead of making a second one; when the
            // page is new, getItem has already cached it and returns that same instance.
            restoredPage = super.instantiateItem(container, position);
            // A restored page is not made by getItem, so getItem is asked here to cache it and
            // give it its callback.
            return getItem(position);
        }


        public Animations getAnimationFragment() {
            // The callback is attached only when the fragment is first cached, so later calls
            // return it unchanged.
            if (animationsFragment != null) {
                return animationsFragment;
            }
            // Takes over the fragment restored by the FragmentManager when instantiateItem just
            // saw one of this type, otherwise makes a new one.
            animationsFragment = restoredPage instanceof Animations ? (Animations) restoredPage : new Animations();
            animationsFragment.setCallback(new Animations.Callback() {
                @Override
                public void promptGoogleLogin() {
                    Main.this.promptGoogleLogin();
                }

                @Override
                public void onAnimationOpened(final EventCallback event) {
                    // If no ad is loaded or the random roll fails, the animation opens at once;
                    // otherwise it opens only when the ad closes.
                    if (mInterstitialAd.isLoaded() && canShowInterstitial()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {


                            @Override
                            public void onAdClosed() {
                                // The listener runs the deferred open, removes itself so a later
                                // ad does not fire it again, and loads a new ad because a shown
                                // interstitial is not shown again.
                                event.go();
                                mInterstitialAd.setAdListener(null);
                                reloadInterstitial();
                                super.onAdClosed();
                            }
                        });
                    } else {
                        event.go();
                    }
                }

                @Override
                public void purchaseVideoExport(Animations.SimpleCallback callback) {
                    // Logs an analytics event that the purchase was offered before starting the
                    // billing flow for "export_videos".
                    App.tracker.send(new HitBuilders.EventBuilder().
                            setCategory("Purchase")
                            .setAction("purchase.video_export.show")
                            .setLabel("Purchase video export shown")
                            .build());
                    iab_buy_export_videos(callback);
                }
            });
            return animationsFragment;
        }


        public Figures getFiguresFragment() {

            // Reuses a restored Figures fragment in the same way as the animations page.
            if (figuresFragment == null) {
                figuresFragment = restoredPage instanceof Figures ? (Figures) restoredPage : new Figures();

            }
            // Unlike the animations page, a new callback is set on every call, including each
            // button press that goes through getFiguresFragment.
            figuresFragment.setCallback(new FragmentCallback() {
                @Override
                public void showFAB() {

                }

                @Override
                public void hideFAB() {

                }

                @Override
                public void onFigureOpened(final EventCallback eventCallback) {
                    if (mInterstitialAd.isLoaded() && canShowInterstitial()) {
                        // Here the listener is attached before show, and on close it removes
                        // itself, runs the deferred open and loads the next ad.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                mInterstitialAd.setAdListener(null);
                                eventCallback.go();
                                reloadInterstitial();
                                super.onAdClosed();
                            }
                        });
                        mInterstitialAd.show();
                    } else {
                        eventCallback.go();
                    }
                }
            });

            return figuresFragment;
        }


        @Override
        public Fragment getItem(int position) {

            // Position 0 is animations, 1 is figures, 2 is the store; any other position gives
            // null.
            if (position == 0) {
                return getAnimationFragment();
            } else if (position == 1) {
                return getFiguresFragment();

            } else if (position == 2) {

                if (storeFragment == null) {
                    storeFragment = new Store();
                }
                return storeFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // Only positions 0 and 1 are shown as pages.
            return 2;
        }

        @Override
        public String getPageTitle(int position) {

            // Titles follow the same positions as getItem; any other position has no title.
            if (position == 0) {
                return "Animations";
            } else if (position == 1) {
                return "Figures";
            } else if (position == 2) {
                return "Home";
            }

            return null;

        }
    }

    View.OnClickListener fab_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button acts on whichever page is current; any other position does nothing.
            switch (viewPager.getCurrentItem()) {

                case 0:
                    //User in animations
                    viewPagerAdapter.getAnimationFragment().fabCreate();
                    break;
                case 1:
                    //User in figures
                    viewPagerAdapter.getFiguresFragment().fabCreate();

                    break;
            }


        }
    };

    /**
     * Has the View-parameter signature that a layout onClick attribute needs; it only shows the
     * explanation dialog.
     */
    public void button_why_connect_with_google(View view) {

        promptGoogleLogin();

    }

    public void promptGoogleLogin() {

        // Explains why sign-in is asked for; Connect opens the account picker through
        // selectGoogleAccount and Cancel just closes the dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Why connect");
        ad.setMessage("As I complete updates giving you the ability to share and publish content," +
                " you will be required to connect with Google. Currently, I only use your identity to" +
                " keep track of any feedback :)\nPlease see the privacy policy for more details.");
        ad.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectGoogleAccount();
            }
        });
        ad.setNegativeButton(android.R.string.cancel, null);
        ad.show();
    }
}
