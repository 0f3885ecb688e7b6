/*
 * Runs the transcoder on a background thread and reports a result code on the main thread.
 * doInBackground maps CodecCapabilityException to its own code and any other exception to a
 * general failure, and it releases the transcoder whenever one was built. Success also requires
 * that the output file exists afterward. onPostExecute passes the code to onSuccess or onFail when
 * a callback was given.
 */
package com.kakao.selka.encoder;

import android.os.AsyncTask;

import com.kakao.selka.util.L;

import java.io.File;

public class AgifTranscodingTask extends AsyncTask<Void, Void, Integer> {

    public static final int PROCESS_SUCCESS = 0;
    public static final int PROCESS_FAIL_GENERAL = 1;
    public static final int PROCESS_FAIL_CODEC_CAPABILITY = 2;

    private final String mInputPath;
    private final String mOutputPath;
    private final Callback mCallback;

    public AgifTranscodingTask(String inputPath, String outputPath, Callback callback) {
        mInputPath = inputPath;
        mOutputPath = outputPath;
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        AgifTranscoder encoder = null;
        try {
            encoder = new AgifTranscoder(mInputPath, mOutputPath);
            encoder.process();
        } catch (CodecCapabilityException e) {
            L.e(e);
            // The finally block still runs before this code is returned, so temporary frames are
            // removed on failure too.
            return PROCESS_FAIL_CODEC_CAPABILITY;
        } catch (Exception e) {
            L.e(e);
            return PROCESS_FAIL_GENERAL;
        } finally {
            if (encoder != null) {
                encoder.release();
            }
        }

        // Finishing process without an exception is not enough; a missing output file still counts
        // as a general failure.
        return new File(mOutputPath).exists() ? PROCESS_SUCCESS : PROCESS_FAIL_GENERAL;
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // A null callback is allowed, and the result is then dropped.
        if (mCallback != null) {
            if (code == PROCESS_SUCCESS) {
                mCallback.onSuccess();
            } else {
                mCallback.onFail(code);
            }
        }
    }

    public interface Callback {
        void onSuccess();

        void onFail(int code);
    }
}
