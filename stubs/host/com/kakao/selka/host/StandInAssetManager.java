/*
 * Host stand-in for the device's asset listing. Robolectric's AssetManager.list names every file
 * under the folder with its path below it ("assets/a.webp"), where a device names only the
 * folder's own entries ("assets"). This shadow keeps Robolectric's ShadowArscAssetManager14 and
 * gives list the device's answer. Registered in src/test/resources/robolectric.properties.
 */
package com.kakao.selka.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class StandInAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (files == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String file : files) {
            int slash = file.indexOf('/');
            entries.add(slash < 0 ? file : file.substring(0, slash));
        }
        return entries.toArray(new String[0]);
    }
}
