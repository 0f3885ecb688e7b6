/*
 * Checks that WebpImageView shows the first frame of a WebP as soon as its path is set, and later
 * swaps in a PNG. The WebP drawable is read right after setImagePath with no wait. The PNG is
 * awaited through Waits, which pumps the main looper.
 */
package com.kakao.fotocell.webplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.kakao.selka.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebpImageViewTest {

    @Test
    public void showsTheFirstFrameOfAWebpOrAPng() {
        // This relative path is resolved against the directory the tests run from, so the asset
        // folder must lie under that directory.
        String sticker = new File("src/main/assets/stickers/bg_confetti").getAbsolutePath();
        WebpImageView view = new WebpImageView(RuntimeEnvironment.getApplication());
        // Gives the view a 120 by 120 size before any image is set.
        view.layout(0, 0, 120, 120);

        view.setImagePath(sticker + "/assets/confetti.webp");
        Drawable webp = view.getDrawable();
        Bitmap frame = ((BitmapDrawable) webp).getBitmap();
        // The bitmap is 360 by 120, not the view's 120 by 120, so the drawable is not scaled down
        // to fit the view.
        assertEquals(360, frame.getWidth());
        assertEquals(120, frame.getHeight());
        // The first frame is a flat (255, 200, 0) at alpha 200.
        int pixel = frame.getPixel(180, 60);
        assertEquals(200, Color.alpha(pixel));
        assertEquals(255, Color.red(pixel));
        // Green may be off by one, so any value from 199 to 201 passes, while alpha, red and blue
        // must match exactly.
        assertEquals(200, Color.green(pixel), 1);
        assertEquals(0, Color.blue(pixel));

        view.setImagePath(sticker + "/icon.png");
        // The wait checks both for null and for the old drawable, so neither a cleared view nor
        // the WebP still showing can end it.
        Waits.until("the png", () -> view.getDrawable() != null && view.getDrawable() != webp);
        assertNotSame(webp, view.getDrawable());
    }
}
