/*
 * Runs MediaRecorder as the camera screen does and checks the listener's event order and the file
 * it writes. record() feeds ten video frames about 33 ms apart, then stops or cancels. It then
 * waits for the final callback and for the two encoder threads to exit, so the next recording and
 * the MediaExtractor read begin only after the recorder is done.
 */
package com.kakao.selka.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import com.kakao.selka.Waits;
import com.kakao.selka.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderTest {
    /**
     * Listener callbacks in arrival order: the strings started, stopped and cancelled, plus each
     * progress timestamp as a Long.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private final MediaRecorderListener mListener = new MediaRecorderListener() {
        @Override
        public void onStarted() {
            mEvents.add("started");
        }

        @Override
        public void onProgress(long pts) {
            mEvents.add(pts);
        }

        @Override
        public void onStopped(String path, int width, int height, int deviceOrientation, boolean recordAudio) {
            mEvents.add("stopped");
        }

        @Override
        public void onCancelled(String path) {
            mEvents.add("cancelled");
        }
    };

    /** Records ten frames as the camera screen does, with sound, and stops or cancels. */
    private File record(boolean cancel) throws Exception {
        mEvents.clear();
        // The name includes the cancel flag, so the stopped and the cancelled runs write different
        // files, rfalse.mp4 and rtrue.mp4.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "r" + cancel + ".mp4");
        MediaRecorder recorder = new MediaRecorder(file.getPath(), 320, 240, 0, true, Looper.getMainLooper(), mListener);
        recorder.prepare();
        recorder.startRecording();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(33);
            recorder.videoFrameAvailable();
        }
        if (cancel) {
            recorder.cancelRecording();
        } else {
            recorder.stopRecording();
        }
        Waits.until("the end", () -> mEvents.contains("stopped") || mEvents.contains("cancelled"));
        // The encoder threads are matched by name and waited for apart from the end event.
        Waits.until("the encoder threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.asList("MediaVideoEncoder", "MediaAudioEncoder").contains(t.getName())));
        return file;
    }

    @Test
    public void muxerStartsWhenBothEncodersAreReadyAndStopIsReportedLastOnAWholeFile() throws Exception {
        Devices.install();
        File file = record(false);
        assertEquals("started", mEvents.get(0));
        assertEquals("stopped", mEvents.get(mEvents.size() - 1));
        // Everything between the first and last event is progress: at least three timestamps, none
        // lower than the one before.
        List<Object> progress = mEvents.subList(1, mEvents.size() - 1);
        assertTrue(mEvents.toString(), progress.size() >= 3);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(mEvents.toString(), (Long) progress.get(i) >= (Long) progress.get(i - 1));
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        List<String> mimes = new ArrayList<>();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            mimes.add(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
            // KEY_DURATION is in microseconds, so each track must last more than 0.1 s.
            assertTrue(extractor.getTrackFormat(i).getLong(MediaFormat.KEY_DURATION) > 100_000);
        }
        // Sorting removes any dependence on track order; audio/ sorts before video/.
        mimes.sort(null);
        assertEquals(Arrays.asList("audio/mp4a-latm", "video/avc"), mimes);

        record(true);
        assertEquals("started", mEvents.get(0));
        assertEquals("cancelled", mEvents.get(mEvents.size() - 1));
    }
}
