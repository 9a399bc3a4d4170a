package com.minodor.animatemefree.scratchshare;
import com.minodor.animatemefree.database.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchShareTest {
    @Test public void t() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        int id = DatabaseHelper.saveAnimation(c, "x", new byte[]{1});
        System.out.println("V0 " + DatabaseHelper.getAnimationVersion(c, id));
        DatabaseHelper.saveAnimation(c, id, new byte[]{2});
        System.out.println("V1 " + DatabaseHelper.getAnimationVersion(c, id) + " n=" + DatabaseHelper.getAnimations(c).size());
    }
}
