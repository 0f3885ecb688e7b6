/*
 * Runs filters through FilterEngine.instance() on a blank 64 by 48 bitmap. The first test loads
 * every filter from the filterspec.json asset and filters synchronously with each one. It checks
 * that each output keeps the input size. It then checks both asynchronous paths, one delivering to
 * a FilterCallback and one setting an ImageView's drawable, each awaited through Waits. The second
 * test builds specs in JSON by hand. It shows that a filter whose module is blur yields null from
 * the synchronous call, while the next filter on the same engine still yields a bitmap.
 */
package com.kakao.fotolab.corinne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.kakao.fotolab.corinne.core.FilterInfo;
import com.kakao.fotolab.corinne.core.JSONFilterInfoLoader;
import com.kakao.fotolab.corinne.utils.Utils;
import com.kakao.selka.Waits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FilterEngineTest {
    /**
     * Only its size matters: every filtered result must come back 64 wide and 48 high.
     */
    private final Bitmap mPhoto = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

    @After
    public void destroyEngine() {
        // Every call goes through the static FilterEngine.instance(), so the engine is torn down
        // here after each test.
        FilterEngine.destroy();
    }

    @Test
    public void everyFilterRunsOnAStillImage() {
        List<FilterInfo> filters = JSONFilterInfoLoader.loadFilterList(Utils.readTextFileFromAssets(
                RuntimeEnvironment.getApplication(), "filters/filterspec.json"));
        // Pins the asset to ten filters, so adding or removing one in filterspec.json means
        // changing this count.
        assertEquals(10, filters.size());
        for (FilterInfo filter : filters) {
            Bitmap filtered = FilterEngine.instance().filterSyncWithImage(filter, mPhoto, null);
            // The filter id is the failure message, so a null result names the filter that
            // produced it.
            assertNotNull(filter.getFilterId(), filtered);
            assertEquals(64, filtered.getWidth());
            assertEquals(48, filtered.getHeight());
        }

        // Holds the callback's bitmap so the wait below can poll it, whichever thread the callback
        // runs on.
        AtomicReference<Bitmap> delivered = new AtomicReference<>();
        FilterEngine.instance().filterAsyncWithImage(filters.get(3), mPhoto, new FilterCallback() {
            @Override
            public void onFiltered(Bitmap bitmap) {
                delivered.set(bitmap);
            }

            @Override
            public void onError(FilterException ex) {
                throw new AssertionError(ex);
            }
        });
        // Polls until the callback has set a bitmap, pumping the main looper between checks.
        Waits.until("filtered bitmap", () -> delivered.get() != null);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // With the ImageView overload, success shows only as the view gaining a drawable, so that
        // is what the wait checks.
        FilterEngine.instance().filterAsyncWithImage(filters.get(7), mPhoto, null, view);
        Waits.until("filtered view", () -> view.getDrawable() != null);
    }

    @Test
    public void aFilterWithAnUnknownModuleGivesNoImageAndTheEngineGoesOn() {
        // Builds two filters with spec below: the first uses the module blur and the second uses
        // basic.
        List<FilterInfo> filters = JSONFilterInfoLoader.loadFilterList("{\"filters\":["
                + spec("blur") + "," + spec("basic") + "]}");
        // The blur filter gives null rather than throwing, and the basic filter right after it
        // still returns a bitmap.
        assertNull(FilterEngine.instance().filterSyncWithImage(filters.get(0), mPhoto, null));
        assertNotNull(FilterEngine.instance().filterSyncWithImage(filters.get(1), mPhoto, null));
    }

    /**
     * Builds one filter with id and alias F, one input in bound to source, and one adjustment a
     * that uses the given module with no params. Its chain feeds in to a through texOrigin. Both
     * filters built by the test share the id F, and the loader still returns two.
     */
    static String spec(String module) {
        return "{\"filterId\":\"F\",\"alias\":\"F\",\"inputs\":[{\"id\":\"in\",\"param\":\"source\"}],"
                + "\"adjustments\":[{\"id\":\"a\",\"module\":\"" + module + "\",\"params\":[]}],"
                + "\"parameters\":[],\"chain\":[[\"in\",\"a\",\"texOrigin\"]]}";
    }
}
