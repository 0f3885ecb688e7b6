/*
 * Checks the order in which AgifDecodedByteFrameGenerator hands out frame files; each of three
 * temp files holds two bytes equal to its index, so the first byte copied into the buffer names
 * the frame.
 */
package com.kakao.selka.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AgifDecodedByteFrameGeneratorTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void framesPlayForwardThenBackwardOnEachPass() throws Exception {
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File frame = mFolder.newFile();
            try (FileOutputStream out = new FileOutputStream(frame)) {
                out.write(new byte[] {(byte) i, (byte) i});
            }
            frames.add(frame.getPath());
        }
        // With three frames and 4 passed in, the generator yields twelve frames in runs of three
        // that alternate forward and backward: 012, 210, 012, 210.
        AgifDecodedByteFrameGenerator generator = new AgifDecodedByteFrameGenerator(frames, 4);
        StringBuilder order = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        while (generator.hasNext()) {
            buffer.clear();
            // nextFrame returns the number of bytes written, 2 for every file.
            assertEquals(2, generator.nextFrame(buffer));
            order.append(buffer.get(0));
        }
        assertEquals("012210012210", order.toString());

        // An empty frame list has nothing to give from the start.
        assertFalse(new AgifDecodedByteFrameGenerator(Collections.emptyList(), 4).hasNext());
    }
}
