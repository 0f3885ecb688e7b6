package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.common.MediaInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        ProfileList.getInstance().clear();
    }

    /** Writes a photo and opens the bridge on it the way the camera does. */
    private BridgeActivity open(String... names) throws Exception {
        for (String name : names) {
            File file = new File(mApp.getCacheDir(), name);
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ProfileList.getInstance().add(MediaInfo.create(MediaInfo.Type.IMAGE, file.getPath()));
        }
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class,
                BridgeActivity.newInstance(mApp, 0, true)).setup().get();
        Waits.until("pages", () -> true);
        return bridge;
    }

    @Test
    public void pagesAndList() throws Exception {
        BridgeActivity bridge = open("a.jpg", "b.jpg");
        ViewPager pager = bridge.findViewById(R.id.bridge_preview);
        RecyclerView list = bridge.findViewById(R.id.bridge_profile_list);
        System.out.println("PAGES " + pager.getAdapter().getCount() + " cur " + pager.getCurrentItem()
                + " rows " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("ROW " + i + " plus " + row.findViewById(R.id.plus).getVisibility()
                    + " thumb " + row.findViewById(R.id.thumbnail).isShown()
                    + " delete " + row.findViewById(R.id.delete).getVisibility());
        }
        list.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Waits.until("x", () -> true);
        System.out.println("CUR " + pager.getCurrentItem());
        bridge.findViewById(R.id.bridge_btn_rotate).performClick();
        Waits.until("rotated", () -> ProfileList.getInstance().get(0).getRotation() == 90);
        View guide = bridge.findViewById(R.id.profile_overlay);
        System.out.println("GUIDE " + guide.getVisibility());
        bridge.findViewById(R.id.bridge_btn_guide).performClick();
        System.out.println("GUIDE " + guide.getVisibility());
        Waits.until("x", () -> true);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        Waits.until("x", () -> true);
        System.out.println("AFTER DELETE " + ProfileList.getInstance().getList() + " pages " + pager.getAdapter().getCount());
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.plus).performClick();
        System.out.println("FINISHING " + bridge.isFinishing());
    }
}
