/*
 * Drives the camera screen under Robolectric to check the two ways to choose a filter: tapping a
 * row in the filter panel, and swiping across the preview. Each test opens the screen with
 * StandInServer running, then reads the activity's filter list and the filter_names resource.
 * After each choice, runningChain checks three things together: the selection saved in
 * AppPreferences, that the flow's current chain was built from that FilterInfo, and that frames
 * still render.
 */
package com.kakao.selka.camera.filter;

import static com.kakao.selka.activity.CameraScreenTest.click;
import static com.kakao.selka.activity.CameraScreenTest.showFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.core.FilterChain;
import com.kakao.fotolab.corinne.core.FilterInfo;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.activity.CameraActivity;
import com.kakao.selka.activity.CameraScreenTest;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterListTest {
    private CameraActivity mCamera;
    private AppPreferences mPrefs;
    /**
     * Read by reflection from the activity, so it is the very list the screen chooses from;
     * runningChain compares its entries by identity.
     */
    private List<FilterInfo> mFilters;
    /**
     * Display names in filter order; the setup checks the lengths match, so mNames[i] labels
     * mFilters.get(i).
     */
    private String[] mNames;

    @Before
    public void openCameraScreen() throws Exception {
        StandInServer.start();
        mCamera = CameraScreenTest.openCameraScreen(new AppStart());
        mPrefs = MainApplication.getInstance().getAppPreferences();
        mFilters = ReflectionHelpers.getField(mCamera, "mFilterInfoList");
        mNames = mCamera.getResources().getStringArray(R.array.filter_names);
        assertEquals(mNames.length, mFilters.size());
    }

    @After
    public void stop() {
        StandInServer.stop();
        FilterEngine.destroy();
    }

    /** The chain the preview runs now; it must be built from the filter chosen at index i. */
    private FilterChain runningChain(int i) {
        assertEquals(i, mPrefs.readFilterSelection());
        // The chain sits in the activity's mFlow; assertSame then proves it was built from exactly
        // the chosen FilterInfo object, not an equal copy.
        FilterChain chain = ReflectionHelpers.getField(ReflectionHelpers.getField(mCamera, "mFlow"), "mChain");
        assertSame(mFilters.get(i), ReflectionHelpers.getField(chain, "mFilterInfo"));
        // Rendering two frames makes the new chain actually run, so a chain that cannot draw fails
        // here.
        showFrames(mCamera, 2);
        return chain;
    }

    @Test
    public void tappingAFilterInThePanelRebuildsTheChainAndSavesTheChoice() throws Exception {
        click(mCamera.findViewById(R.id.filter));
        RecyclerView list = mCamera.findViewById(R.id.filter_list);
        assertEquals(mFilters.size(), list.getAdapter().getItemCount());
        FilterChain chain = runningChain(0);
        // i runs 1, 2, ..., size-1 and ends at 0, so with five filters the taps go 1, 2, 3, 4, 0:
        // every row is tapped once, and the first filter is chosen again after the others.
        for (int n = 1; n <= mFilters.size(); n++) {
            int i = n % mFilters.size();
            // The row must be scrolled into view and laid out by idling the looper, or
            // findViewHolderForAdapterPosition returns null.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView label = row.findViewById(R.id.label);
            ImageView thumbnail = row.findViewById(R.id.thumbnail);
            assertEquals(mNames[i], label.getText().toString());
            // every filter is new until chosen by a swipe
            assertNotNull(label.getCompoundDrawables()[0]);
            // Thumbnails can arrive after the row is bound, so the test polls instead of checking
            // once.
            Waits.until("thumbnail " + i, () -> thumbnail.getDrawable() != null);

            assertTrue(row.performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(row.findViewById(R.id.thumbnail_cover).isActivated());
            FilterChain next = runningChain(i);
            // Each tap must produce a fresh chain object rather than reuse the one running before.
            assertNotSame(chain, next);
            chain = next;
        }
    }

    /**
     * Sends a three-event horizontal drag along the view's vertical middle, 10 ms apart, then
     * idles the main looper so the work the gesture posts runs before the caller checks.
     */
    private void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipingAcrossThePreviewStepsThroughEveryFilterBothWays() {
        View touch = mCamera.findViewById(R.id.camera_overlay_touch);
        TextView message = mCamera.findViewById(R.id.camera_overlay_filter);
        int count = mFilters.size();
        for (int n = 1; n <= count; n++) {
            // A right-to-left drag from x=350 to x=20 steps to the next filter; at n == count the
            // index wraps to 0.
            swipe(touch, 350, 20);
            assertEquals(mNames[n % count], message.getText().toString());
            runningChain(n % count);
        }
        // a filter chosen by a swipe is no longer new
        assertTrue(mPrefs.readNewFilters().isEmpty());

        // The opposite drag, starting from filter 0, wraps backwards to the last filter, count-1.
        swipe(touch, 20, 350);
        runningChain(count - 1);
    }
}
