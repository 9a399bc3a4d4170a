/*
 * Checks Main, the start screen, with Robolectric: the launch through Splash, the Animations and
 * Figures tabs, their cards with previews, and each card's popup actions. Tests press buttons,
 * menu items and dialog buttons. They then read the results back through DatabaseHelper or from
 * the next intent Main started. Helpers find a tab's RecyclerView, wait for a card's preview, lay
 * out a dialog's grid so it has items to click, and confirm alert dialogs. Started activities are
 * taken with TestSupport.startNext, and popup entries are chosen with clickPopupItem.
 */
package com.minodor.animatemefree.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.database.DatabaseHelper;
import com.minodor.animatemefree.structure.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.minodor.animatemefree.TestSupport.await;
import static com.minodor.animatemefree.TestSupport.clickPopupItem;
import static com.minodor.animatemefree.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the Animations and Figures lists, and opening the animation editor (jobs 1-4, 6). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The application context, used for DatabaseHelper queries that need no activity.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensMainWithTabsButtonAndSignInBar() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splash.class);
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Splash finishes only once the main looper runs what it posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Main main = startNext(splash, Main.class);

        List<String> tabs = new ArrayList<>();
        collectTexts(main.findViewById(R.id.tabs), tabs);
        // Labels are gathered in view order, so this checks both the text and the order of the
        // tabs.
        assertEquals("[Animations, Figures]", tabs.toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.floating_action_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_sign_in).getVisibility());
        assertNotNull(main.findViewById(R.id.adView));
    }

    @Test
    public void newAnimationIsStoredAtOnceAndDeletedWhenLeftEmpty() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.floating_action_button).performClick();
        Animator animator = startNext(main, Animator.class);
        // One animation is stored while the editor is still open; backing out without adding a
        // figure removes it.
        assertEquals(1, DatabaseHelper.getAnimations(app).size());

        animator.onBackPressed();
        assertTrue(animator.isFinishing());
        assertEquals(0, DatabaseHelper.getAnimations(app).size());
    }

    @Test
    public void animationCardShowsPreviewOpensRenamesAndDeletes() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.findViewById(R.id.floating_action_button).performClick();
        ActivityController<Animator> editor = Robolectric.buildActivity(Animator.class, shadowOf(main).getNextStartedActivity()).setup();
        // Adding a figure keeps the animation from being empty when the editor closes; the
        // previous test shows an empty animation is deleted.
        shadowOf(editor.get()).clickMenuItem(R.id.action_add_figure);
        clickFirstCard((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view));
        editor.pause().stop().destroy();
        // Main is paused and resumed, as when returning from the editor, before its list is read.
        controller.pause().resume();

        RecyclerView list = list(main, 0);
        View card = awaitPreview(list);
        assertEquals("Untitled animation", ((TextView) card.findViewById(R.id.text_title)).getText().toString());

        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("action.edit", open.getAction());
        int id = DatabaseHelper.getAnimations(app).get(0).id;
        // -1 is the default, so a missing extra fails the check instead of matching.
        assertEquals(id, open.getIntExtra("extras.animation_id", -1));

        card.findViewById(R.id.button_edit).performClick();
        // The card's edit button opens a popup menu; Rename shows a dialog with a name field.
        clickPopupItem("Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Jumping");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jumping", DatabaseHelper.getAnimations(app).get(0).name);

        // Delete asks for confirmation; afterwards both the database and the adapter must hold no
        // animations.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_edit).performClick();
        clickPopupItem("Delete");
        confirm("Are you sure?");
        assertEquals(0, DatabaseHelper.getAnimations(app).size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void afterRecreationTheRestoredPagesStillOpenTheEditor() throws Exception {
        // One animation is stored first, so page 0 has a card to click after recreation.
        DatabaseHelper.saveAnimation(app, "Walk", new Animation().serialize().toString().getBytes("UTF-8"));
        // recreate() destroys and rebuilds Main, so the pages clicked below are the restored ones.
        Main main = Robolectric.buildActivity(Main.class).setup().recreate().get();
        main.findViewById(R.id.floating_action_button).performClick();
        assertEquals("action.create", shadowOf(main).getNextStartedActivity().getAction());
        awaitPreview(list(main, 0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("action.edit", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void figuresListShowsDefaultPackAndRenamesSharesDeletes() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = list(main, 1);
        // A fresh database already lists the default pack, first "Stick figure"; because one
        // delete leaves zero figures, the test expects that pack to hold a single figure.
        View card = awaitPreview(list);
        assertEquals("Stick figure", ((TextView) card.findViewById(R.id.text_title)).getText().toString());

        card.findViewById(R.id.button_edit).performClick();
        clickPopupItem("Share");
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());

        card.findViewById(R.id.button_edit).performClick();
        clickPopupItem("Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Runner");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Runner", DatabaseHelper.getFigures(app).get(0).name);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_edit).performClick();
        clickPopupItem("Delete");
        confirm("Are you sure?");
        assertEquals(0, DatabaseHelper.getFigures(app).size());
    }

    private static RecyclerView list(Main main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 0 is Animations and page 1 is Figures, the same tab order the launcher test checks.
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.recycler_view);
    }

    /** Waits for the first card's preview, rendered by a background task once the card is laid out. */
    private static View awaitPreview(final RecyclerView list) throws Exception {
        // The card counts as ready only once its ImageView holds the preview drawable.
        await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        return list.getChildAt(0);
    }

    private static void clickFirstCard(ViewGroup grid) {
        // RecyclerView creates item views only when laid out, so the grid is measured and laid out
        // at 600 by 800 pixels before child 0 exists to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is checked before confirming, so a different dialog is never accepted.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth-first: a TextView adds its text, a ViewGroup is descended into, and any other view
        // is skipped.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
