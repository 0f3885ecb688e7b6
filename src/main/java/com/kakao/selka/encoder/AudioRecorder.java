package com.kakao.selka.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.support.annotation.Nullable;

import com.kakao.selka.util.L;

import java.nio.ByteBuffer;

/**
 * Platform 기본 마이크를 이용하여 오디오를 수집한다.
 */
public class AudioRecorder extends Thread {
    private static final int SAMPLES_PER_FRAME = 1024;                            // AAC, bytes/frame/channel
    private static final int FRAMES_PER_BUFFER = 25;                            // AAC, frame/buffer/sec

    /**
     * Audio source를 정한다. 일부 audio source는 ACR(Acoustic echo canceler)를 적용한다. 결과적으로
     * ACR이 적용된 audio source는 ACR이 적용된 AEC와 그렇지 않은 두 개의 동일한 audio source를 만들어
     * 낸다. ACR은 오디오 품질을 높이지만 OS에서 경우에 따라서는 AEC 기능을 켜지 않는 등의 이유로
     * ACR audio source를 사용하지 못하는 상황이 있을 수 있다. 따라서 적절한 audio source를
     * 생성할 수 있도록 다른 의미를 가진 audio source 테이블을 이용한다.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC,                            // 기본 비디오 카메라를 이용하여 녹화할 때보다 더 상위 품질의 소리 녹음을 요구할 때 사용, 마이크를 통해 녹음.
            MediaRecorder.AudioSource.DEFAULT,                        // 기본 audio source
            MediaRecorder.AudioSource.CAMCORDER,                    // ACR 적용된 카메라 녹화
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,            // VoIP 녹음, 마이크를 통해 녹음, ACR 적용
            MediaRecorder.AudioSource.VOICE_RECOGNITION,            // 음성 입력을 위해 최적화된 마이크, 프로세싱 적용 최소화. ACR이 적용되지 않을 수도 있다. 캠코더 오디오 녹화용으로 사용하면 안됨.
    };

    private MediaAudioEncoder mAudioEncoder;

    public AudioRecorder(MediaAudioEncoder audioEncoder) {
        mAudioEncoder = audioEncoder;
    }

    @Override
    public void run() {
        // 오디오 처리를 위한 우선 순위 설정. 나머지 처리를 UI 스레드 등 나머지 스레드로 보내야한다.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // May be null when no audio source initialized.
            AudioRecord audioRecord = createAudioRecord();
            if (audioRecord != null) {
                try {
                    // If capturing already stopped, the recorder is released without ever starting.
                    if (mAudioEncoder.isCapturing()) {
                        L.d("AudioThread:run - start audio recording");
                        final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
                        int readBytes;
                        audioRecord.startRecording();
                        try {
                            // Ends when the encoder stops capturing or this thread is interrupted.
                            for (; mAudioEncoder.isCapturing() && !isInterrupted(); ) {
                                // read audio data from internal mic
                                buf.clear();
                                readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);
                                // Zero and negative results, which are error codes, are skipped.
                                if (readBytes > 0) {
                                    // set audio data to encoder
                                    buf.position(readBytes);
                                    buf.flip();
                                    long ptus = MediaEncoder.getPTUs();
                                    mAudioEncoder.encode(buf, readBytes, ptus);
                                    mAudioEncoder.frameAvailableSoon();
                                }
                            }
                            // One last signal after the loop lets the encoder drain what it was given.
                            mAudioEncoder.frameAvailableSoon();
                        } finally {
                            // Stops the microphone even if encoding throws.
                            audioRecord.stop();
                        }
                    }
                } finally {
                    audioRecord.release();
                }
            } else {
                L.e("AudioThread:run - failed to initialize AudioRecord");
            }
        } catch (final Exception e) {
            L.e("AudioThread:run", e);
        }
        L.d("AudioThread:run - finished");
    }

    /**
     * AudioRecord 인스턴스를 생성한다. audio source를 차례로 탐색하여 처음으로 초기화에 성공한
     * AudioRecord를 찾아낸다.
     *
     * @return AudioRecord 인스턴스. 적당한 audio source를 찾아내지 못하면 {@code null}
     */
    @Nullable
    private AudioRecord createAudioRecord() {
        AudioRecord result = null;

        // sampling rate은 44100만이 모든 안드로이드 기기에서 작동함을 보장한다.
        // 보통, 44100을 사용해야 한다.
        final int SAMPLING_RATE = 44100;
        final int bufferSize = calculateBufferSize();
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Sources are tried in table order, and the first one that reaches STATE_INITIALIZED is
        // used.
        for (int source : AUDIO_SOURCES) {
            try {
                result = new AudioRecord(source, SAMPLING_RATE, channelConfig, audioFormat, bufferSize);

                // The constructor can return without throwing yet leave the record uninitialized,
                // so that is treated as failure.
                if (result.getState() != AudioRecord.STATE_INITIALIZED) {
                    result.release();
                    result = null;
                }
            } catch (final Exception e) {
                L.e("AudioRecorder:createAudioRecord - source:%d", e, source);
                result = null;
            }

            if (result != null) {
                // 제대로 생성된 AudioRecord를 찾아냈다.
                break;
            }
        }
        return result;
    }

    /**
     * AudioRecord 클래스가 내부 오디오 버퍼를 만들 때 이용할 버퍼의 크기를 계산한다.
     *
     * @return 버퍼 크기 (bytes)
     */
    private int calculateBufferSize() {
        final int SAMPLING_RATE = 44100;

        final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;
        final int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLING_RATE, channelConfig, encoding);

        // The default is 1024 × 25 = 25,600 bytes.
        int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        if (buffer_size < min_buffer_size) {
            // When the platform minimum is larger, the buffer is rounded up past it and doubled.
            // For example, a minimum of 30,000 gives (29.297 + 1) × 1024 × 2 = 62,048 bytes.
            buffer_size = (int) ((min_buffer_size / (double) SAMPLES_PER_FRAME + 1.0) * SAMPLES_PER_FRAME * 2.0);
        }

        L.d("AudioRecorder:calculateBufferSize - buffer size:%d, min buffer size:%d", buffer_size, min_buffer_size);
        return buffer_size;
    }

}
