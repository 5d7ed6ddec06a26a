/*
 * Robolectric tests covering three view-layer behaviours: Glide's configured decode format, read
 * from a private field via reflection; the column count a ColumnGridLayoutManager settles on for a
 * given list width and orientation; and a DetachingRecyclerView dropping its adapter when removed
 * from its parent. The grid tests share spanCountOfList, which attaches a fresh list to a new
 * activity, drains the main looper so layout runs, then reads the span count.
 */
package com.torvalin.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reading Glide's private field ties this test to that field name; getDeclaredField throws
        // NoSuchFieldException if it is absent.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    /**
     * Shows a list of the given width with a three-column grid, and returns its span count.
     */
    private int spanCountOfList(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView list = new RecyclerView(activity);
        // 3 is the base column count that the grid tests compare against.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        // The width is in pixels; under the mdpi qualifiers one dp equals one pixel, so 1800 here
        // is also 1800dp.
        frame.addView(list, new FrameLayout.LayoutParams(width, 100));
        // Runs queued main-thread work, including the layout pass, so the manager sees the list's
        // real width before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridPicksTheClosestColumnWidth() {
        assertEquals(3, spanCountOfList(1800));
        // A wider landscape list of 2400 gets one more column than the base of 3.
        assertEquals(4, spanCountOfList(2400));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitGridKeepsTheBaseCount() {
        // The same 2400 width that yields 4 in landscape stays at the base 3 in portrait.
        assertEquals(3, spanCountOfList(2400));
    }

    @Test
    public void detachingListReleasesItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the list a child to create and bind while attached.
                return 1;
            }
        });
        frame.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.getAdapter());
        // Removing the view detaches it from the window, and the next assertion expects that
        // detach to have cleared the adapter.
        frame.removeView(list);
        assertNull(list.getAdapter());
    }
}
