/*
 * Runs facial feature detection on a background HandlerThread and posts the results to the main
 * thread. start creates the thread and resumes the detector. enqueue passes camera frames to it,
 * and frames arriving before start, after stop, or before the thread's handler exists are dropped.
 * Each FIND_FACE message rotates the frame, fills the shared three-slot mFaceInfo array, and
 * copies the valid faces into a new list for the listener. stop removes any pending frame and
 * queues STOP_FFD, which stops the detector and quits the looper on the finder thread.
 */
package com.kakao.selka.camera.sticker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.facialfeaturedetection.FacialFeatureDetector;
import com.kakao.selka.util.L;

import java.util.ArrayList;
import java.util.List;

public class FaceFinder {
    private static final double YAW_MAX_THR = 0.5235987755982988d;
    private static final double YAW_MIN_THR = -0.5235987755982988d;
    private static final double PITCH_MAX_THR = 0.5235987755982988d;
    private static final double PITCH_MIN_THR = -0.5235987755982988d;

    private FacialFeatureDetector mFFD;
    private final FaceFindingListener mListener;
    /**
     * The detector refills these three slots on every frame, so results must be copied before they
     * leave the finder thread.
     */
    private FaceInfo[] mFaceInfo;
    private FinderThread mFinderThread;

    public FaceFinder(Context context, FaceFindingListener listener) {
        mListener = listener;
        mFFD = new FacialFeatureDetector(context.getAssets());
        mFaceInfo = new FaceInfo[3];
        for (int i = 0; i < 3; i++) {
            mFaceInfo[i] = new FaceInfo();
        }
    }

    public void enqueue(byte[] data, int width, int height, int facing, int cameraOrientation, int deviceOrientation, long timestamp) {
        if (mFinderThread != null) {
            mFinderThread.enqueue(data, width, height, facing, cameraOrientation, deviceOrientation, timestamp);
        }
    }

    public void start() {
        mFinderThread = new FinderThread("FaceFinderThread");
        mFinderThread.start();
        mFFD.resume();
    }

    public void stop() {
        // Clearing the field at once makes later enqueue calls drop their frames. The detector is
        // stopped later on the finder thread.
        if(mFinderThread != null) {
            mFinderThread.stopFFD();
            mFinderThread = null;
        }
    }

    public interface FaceFindingListener {
        /**
         * @param bufferWidth normalized bitmap width
         * @param bufferHeight normalized bitmap height
         * @param deviceOrientation device orientation
         */
        void faceAvailable(List<FaceInfo> faceInfos, boolean mouthOpened, int bufferWidth,
                int bufferHeight, int deviceOrientation, long timestamp);
    }

    /**
     * Runs at background priority so detection does not compete with UI and render threads.
     */
    class FinderThread extends HandlerThread {
        private static final int FIND_FACE = 1;
        private static final int STOP_FFD = 2;

        private Handler mHandler;

        public FinderThread(String name) {
            super(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            // Created here because the looper only exists once onLooperPrepared runs. Until then
            // mHandler stays null.
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case FIND_FACE:
                        findFaceAndCallback((Input) msg.obj);
                        break;
                    case STOP_FFD:
                        // The detector is stopped before quit, and messages queued after STOP_FFD
                        // are never handled.
                        mFFD.stop();
                        quit();
                        break;
                    default:
                        break;
                    }
                }
            };
        }

        @Override
        public boolean quit() {
            L.d("FinderThread Looper quit");
            return super.quit(); 
        }

        public void enqueue(byte[] data, int width, int height, int facing, int cameraOrientation,
                int deviceOrientation, long timestamp) {
            // Frames that arrive before onLooperPrepared has made the handler are dropped.
            if (mHandler == null) {
                return;
            }
            // Only the latest frame is kept pending
            mHandler.removeMessages(FIND_FACE);
            mHandler.sendMessage(Message.obtain(mHandler, FIND_FACE, new Input(data, width, height, facing,
                    cameraOrientation, deviceOrientation, timestamp)));
        }

        public void stopFFD() {
            if(mHandler != null) {
                // Dropping a pending frame first stops a stale detection from running before the
                // stop.
                mHandler.removeMessages(FIND_FACE);
                mHandler.sendEmptyMessage(STOP_FFD);
            }
        }

        private void findFaceAndCallback(Input input) {
            if (mListener != null) {
                List<FaceInfo> f = null;
                int normalizedWidth;
                int normalizedHeight;
                int FN = 0;
                boolean mouthOpen = false;

                // Combined rotation handed to the detector. For example, camera 270 plus device 90
                // gives 360 % 360 = 0.
                int rotation = (input.cameraOrientation + input.deviceOrientation) % 360;

                FN = mFFD.FindFace(input.data, input.width, input.height, input.facing, rotation,
                        mFaceInfo);

                f = new ArrayList<>(3);
                for (int i = 0; i < FN; i++) {
                    if (mFaceInfo[i] != null) {
                        // Invalid slots are skipped. mouthOpen becomes true if any valid face has
                        // its mouth open.
                        if(!mFaceInfo[i].is_valid) continue;

                        // A copy is needed because the detector overwrites mFaceInfo on the next
                        // frame, while the list is read later on the main thread.
                        f.add(mFaceInfo[i].copy());

                        if (!mFaceInfo[i].mouth_closed) {
                            mouthOpen = true;
                        }
                    }
                }

                // A 90 or 270 rotation swaps the axes. For example, a 640x480 frame at rotation 90
                // reports 480x640.
                if (rotation % 180 == 0) {
                    normalizedWidth = input.width;
                } else {
                    normalizedWidth = input.height;
                }
                if (rotation % 180 == 0) {
                    normalizedHeight = input.height;
                } else {
                    normalizedHeight = input.width;
                }

                final int finalNormalizedWidth = normalizedWidth; 
                final int finalNormalizedHeight = normalizedHeight;
                final List<FaceInfo> finalF = f;
                final boolean finalMouthOpen = mouthOpen;
                // faceAvailable always runs on the main thread, using the values captured in the
                // final locals.
                new Handler(Looper.getMainLooper()).post(() -> {
                    mListener.faceAvailable(finalF, finalMouthOpen, finalNormalizedWidth,
                            finalNormalizedHeight, input.deviceOrientation, input.timestamp);
                });
            }
        }
    }

    /**
     * Immutable bundle of one frame's parameters, carried as the message object. It holds the
     * caller's byte array itself.
     */
    static class Input {
        public final byte[] data;
        public final int width;
        public final int height;
        public final int facing;
        public final int cameraOrientation;
        public final int deviceOrientation;
        public final long timestamp;

        public Input(byte[] data, int width, int height, int facing, int cameraOrientation,
                int deviceOrientation, long timestamp) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.facing = facing;
            this.cameraOrientation = cameraOrientation;
            this.deviceOrientation = deviceOrientation;
            this.timestamp = timestamp;
        }
    }
}
