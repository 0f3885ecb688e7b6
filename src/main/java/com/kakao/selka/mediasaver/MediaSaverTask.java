/*
 * Copies one photo or video from a MediaInfo path into a destination directory on a background
 * thread and reports the outcome to a listener. doInBackground checks the directory first. Images
 * are then decoded, scaled, edited, rotated and re-encoded as JPEG, with selected EXIF and GPS
 * tags copied over; videos are copied byte for byte. Either kind can then be registered with the
 * media store. The String result doubles as a status: a file path means success, an empty string
 * means a silent cancel, and any other text is a failure message, which is routed through
 * AsyncTask's onCancelled because cancel(true) is called alongside it.
 */
package com.kakao.selka.mediasaver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.kakao.selka.MainApplication;
import com.kakao.selka.common.AppStorage;
import com.kakao.selka.common.C;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.util.BitmapUtil;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaSaverTask extends AsyncTask<Void, Void, String> {
    private static final String IMAGE_EXTENSION = "jpg";
    private static final String VIDEO_EXTENSION = "mp4";

    private final String mDestDir;
    private final IFileNameGenerator mFileNameGenerator;
    private MediaInfo mMediaInfo;
    private MediaSavingListener mListener;
    private final boolean mIsWriteExif;
    private final boolean mIsWriteGps;
    private final boolean mIsAddGallery;

    public MediaSaverTask(final String destDir, final IFileNameGenerator fileNameGenerator,
            final MediaInfo mediaInfo, final boolean isWriteExif,
            final boolean isAddGallery, final MediaSavingListener listener) {
        mDestDir = destDir;
        mFileNameGenerator = fileNameGenerator;
        mMediaInfo = mediaInfo;

        mIsWriteExif = isWriteExif;
        // GPS copying follows the stored location consent, read once here rather than passed in,
        // so changing that preference later does not affect a task that already exists.
        mIsWriteGps = MainApplication.getInstance().getAppPreferences().readLocationAgreed();
        mIsAddGallery = isAddGallery;

        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; mListener must be non-null here and in
        // every later callback, since none of them check it.
        mListener.onSavingStarted();
    }

    @Override
    @WorkerThread
    protected String doInBackground(Void... params) {
        // A task cancelled before it starts returns an empty string, which onCancelled reports as
        // a plain cancel rather than a failure.
        if (isCancelled()) {
            return "";
        }

        // A null MediaInfo is treated as a silent cancel, not as an error.
        if (mMediaInfo == null) {
            cancel(true);
            return "";
        }

        File file;
        try {
            // The returned File only serves as a success check; imageSave and videoSave rebuild
            // their output paths from the mDestDir string.
            File destDir = initDestDir();
            if (destDir == null) {
                cancel(true);
                return "invalide dest dir";
            }

            // The image type is tested first; a MediaInfo that is neither type becomes a failure
            // message.
            if (mMediaInfo.isImageType()) {
                file = imageSave(mMediaInfo);
            } else if (mMediaInfo.isVideoType()) {
                file = videoSave(mMediaInfo);
            } else {
                cancel(true);
                return "invalid media info";
            }
        } catch (Exception e) {
            // Any exception from either save path ends here as a 'Processing Error' failure. That
            // includes IOExceptions from encoding, EXIF writing or copying, and runtime exceptions
            // from metadata parsing.
            e.printStackTrace();

            cancel(true);
            return "Processing Error";
        }

        // A cancel requested from outside while saving ran still wins: the written file stays on
        // disk but is reported as a silent cancel.
        if (isCancelled()) {
            return "";
        }

        if (file == null || !file.exists()) {
            cancel(true);
            return "Processing Error";
        }

        // The path reaches onPostExecute, which hands it to the listener as outPath.
        return file.getPath();
    }

    @Nullable
    private File initDestDir() {
        File destDir = new File(mDestDir);
        // A path that exists as a regular file also fails this test, and mkdirs cannot turn it
        // into a directory, so the re-check below returns null.
        if (!destDir.exists() || !destDir.isDirectory()) {
            destDir.mkdirs();
        }

        // Re-checks after mkdirs, so a failed create yields null rather than a file path.
        if (!destDir.exists() || !destDir.isDirectory()) {
            destDir = null;
        }

        return destDir;
    }

    @NonNull
    private File imageSave(@NonNull MediaInfo mediaInfo) throws IOException {
        File input = new File(mediaInfo.getPath());
        // The name comes from the injected generator, so a fixed generator writes the same .jpg
        // each time, while the time generator varies it by second and sequence.
        File output = new File(
                mDestDir + File.separator + mFileNameGenerator.generate() + "." + IMAGE_EXTENSION);

        // Both angles are summed and handed to the edit step as one value; for example, rotation
        // 90 with orientation 180 gives 270. The sum is not wrapped, so values of 360 or more can
        // be passed on.
        int rotate = mediaInfo.getRotation() + mediaInfo.getOrientation();
        L.d("imageSave %s %s %s", rotate, mediaInfo.getRotation(), mediaInfo.getOrientation());

        // A false from bitmapEncode covers caught decode or compress failures; turning it into an
        // IOException makes doInBackground report it as a failure.
        if (!bitmapEncode(input, output, rotate)) {
            throw new IOException("encode fail");
        }

        // EXIF and gallery work run only after the JPEG is written and its stream closed, because
        // both read the file back.
        setImageData(input, output);

        L.d("image save %s", output);

        return output;
    }

    /**
     * Bitmap을 디코딩하고 리사이즈, 후보정 출력을 거쳐 재 인코딩한다.
     *
     * @param output 결과파일
     * @param rotate 회전값
     * @return 성공여부
     * @throws IOException 저장공간 문제등으로 예외가 발생될때
     */
    private boolean bitmapEncode(@NonNull File input, @NonNull File output, int rotate)
            throws IOException {
        Bitmap bitmap;
        FileOutputStream fos = null;
        boolean result = false;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only fills outWidth and outHeight without allocating pixels; those
            // bounds feed the sample-size calculation.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input.getPath(), options);
            int maxSize = C.IMAGE_MAX_SIZE;

            //메모리가 허용하는 초과크기로 디코딩
            L.d("bitmap original %s %s max %s", options.outWidth, options.outHeight, maxSize);
            // Subsampling works in coarse steps, so the decoded size can still exceed maxSize; the
            // exact resize below handles the remainder.
            options.inSampleSize = BitmapUtil
                    .calculateInSampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            // If the input cannot be decoded this returns null, and the getWidth call below then
            // throws, which the catch turns into a false result.
            bitmap = BitmapFactory.decodeFile(input.getPath(), options);

            //원하는 크기로 resize
            int origWidth = bitmap.getWidth();
            int origHeight = bitmap.getHeight();
            if (origWidth > maxSize || origHeight > maxSize) {
                // The smaller ratio keeps the aspect ratio and fits both sides. For example, a
                // 4000x3000 decode with a maximum of 2000 gives min(0.5, 0.667) = 0.5, so the
                // result is 2000x1500.
                float scale = Math.min((float) maxSize / origWidth, (float) maxSize / origHeight);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);

                Bitmap scaleBitmap = Bitmap
                        .createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, false);
                // createBitmap can hand back the same instance when nothing changes. Recycling
                // only a distinct result keeps the bitmap still in use from being freed.
                if (!bitmap.equals(scaleBitmap)) {
                    bitmap.recycle();
                    bitmap = scaleBitmap;
                }
                L.d("resized %s %s %s %s", origWidth, origHeight, bitmap.getWidth(),
                        bitmap.getHeight());
            }

            //후보정 출력 및 회전
            L.d("edit");
            Bitmap editBitmap = BitmapUtil.getEditedBitmap(bitmap, rotate);
            // Same rule as after scaling: recycle the old bitmap only when the edit step returned
            // a new one.
            if (!bitmap.equals(editBitmap)) {
                bitmap.recycle();
                bitmap = editBitmap;
            }
            L.d("edit complete %s", output);

            //저장
            Bitmap.CompressFormat format = BitmapUtil.getCompressFormatFromMimeType("jpg");
            fos = new FileOutputStream(output);
            // Quality 100 asks for maximum JPEG quality; compress returns false if the write
            // fails, and that becomes the method's result.
            result = bitmap.compress(format, 100, fos);
            L.d("result %s %s %s", result, output, output.exists());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } catch (Throwable t) {
            // Error 계열은 출력 없이 현재 결과를 반환
        } finally {
            if (fos != null) {
                //예외발생시에도 처리함
                fos.close();
            }
        }

        return result;
    }

    /**
     * 이미지 파일에 exif와 gps exif, gallery 등록
     */
    private void setImageData(@NonNull File input, @NonNull File output) throws IOException {
        Date now = new Date();

        // Both EXIF readers are opened before any change. The output bounds come from decoding the
        // saved JPEG, so the recorded width and height describe the final scaled and rotated
        // image.
        ExifInterface exifInputFile = new ExifInterface(input.getPath());
        ExifInterface exifOutputFile = new ExifInterface(output.getPath());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), options);

        writeImageExif(exifInputFile, exifOutputFile, options, now);
        writeImageGpsExif(exifInputFile, exifOutputFile);
        // The software tag and saveAttributes run regardless of the flags, so every saved image
        // gets at least this tag rewritten.
        exifOutputFile.setAttribute(ExifInterface.TAG_SOFTWARE, "CHEEZ");
        exifOutputFile.saveAttributes();

        // Gallery registration reads GPS back from the output EXIF, so coordinates reach the store
        // only if writeImageGpsExif copied them.
        addImageGallery(output, exifOutputFile, options, now);
    }

    /***
     * write image file exif (except gps exif)
     * decide to update exif if settings
     */
    private void writeImageExif(@NonNull ExifInterface exifInputFile,
            @NonNull ExifInterface exifOutputFile,
            @NonNull BitmapFactory.Options options, @NonNull Date now) {
        if (mIsWriteExif) {
            for (String exifTag : EXIF_TAGS) {
                String attr;
                // Width and length come from the final output bounds, not from the source image.
                if (exifTag.equals(ExifInterface.TAG_IMAGE_WIDTH)) {
                    attr = String.valueOf(options.outWidth);
                } else if (exifTag.equals(ExifInterface.TAG_IMAGE_LENGTH)) {
                    attr = String.valueOf(options.outHeight);
                } else if (exifTag.equals(ExifInterface.TAG_DATETIME)) {
                    // The timestamp is the save time in the default locale and time zone, in
                    // EXIF's colon-separated layout.
                    SimpleDateFormat sdf = new SimpleDateFormat(EXIF_DATE_FORMAT);
                    attr = sdf.format(now);
                } else if (exifTag.equals(ExifInterface.TAG_ORIENTATION)) {
                    // The output's orientation is written as normal instead of being copied, while
                    // the input's orientation was already folded into the value given to the edit
                    // step.
                    attr = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                } else {
                    attr = exifInputFile.getAttribute(exifTag);
                }

                // Tags missing from the input are left as they are in the output rather than
                // cleared.
                if (attr != null) {
                    exifOutputFile.setAttribute(exifTag, attr);
                }
                L.d("exif %s : %s", exifTag, attr);
            }
        }
    }

    /***
     * write gps exif from input file
     * decide to update gps exif if settings
     */
    private void writeImageGpsExif(@NonNull ExifInterface exifInputFile,
            @NonNull ExifInterface exifOutputFile) {
        if (mIsWriteGps) {
            String attr;
            for (String exifGpsTag : EXIF_GPS_TAGS) {
                // Values are copied verbatim, including the ref tags that addImageGallery later
                // uses to choose the sign.
                attr = exifInputFile.getAttribute(exifGpsTag);
                if (attr != null) {
                    exifOutputFile.setAttribute(exifGpsTag, attr);
                }
                L.d("exif %s : %s", exifGpsTag, attr);
            }
        }
    }

    /***
     * add result to gallery
     * decide to add gallery if settings
     */
    private void addImageGallery(@NonNull File output, @NonNull ExifInterface exifOutputFile,
            @NonNull BitmapFactory.Options options, @NonNull Date now) {
        if (mIsAddGallery) {
            //add to gallery
            String latitudeValue = exifOutputFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String latitudeRefValue = exifOutputFile
                    .getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitudeValue = exifOutputFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRefValue = exifOutputFile
                    .getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // Coordinates stay 0.0 unless all four values are non-blank; for example, a latitude
            // with no ref leaves both at zero.
            double latitude = 0.0f;
            double longitude = 0.0f;
            if ((!Util.stringIsBlank(latitudeValue) && !Util.stringIsBlank(latitudeRefValue)) &&
                    (!Util.stringIsBlank(longitudeValue) && !Util
                            .stringIsBlank(longitudeRefValue))) {
                // Any ref other than N (or E for longitude) flips the sign, so a degree value of
                // 10.5 with ref 'S' becomes -10.5.
                latitude = Util.exifDMStringToDegree(latitudeValue) *
                        (latitudeRefValue.toUpperCase().equals("N") ? 1 : -1);
                longitude = Util.exifDMStringToDegree(longitudeValue) *
                        (longitudeRefValue.toUpperCase().equals("E") ? 1 : -1);
                L.d("gps %s %s %s %s %s %s", latitudeValue, latitudeRefValue, latitude,
                        longitudeValue, longitudeRefValue, longitude);
            }

            // The date taken is the save time, and the MIME type and dimensions come from the
            // bounds decode of the output file.
            AppStorage.addImage(MainApplication.getInstance().getContentResolver(),
                    output.getPath(), (int) output.length(), output.getName(), options.outMimeType,
                    now.getTime(), 0, options.outWidth, options.outHeight, latitude, longitude);
        }
    }

    @NonNull
    private File videoSave(@NonNull MediaInfo mediaInfo) throws IOException {
        File input = new File(mediaInfo.getPath());
        File output = new File(
                mDestDir + File.separator + mFileNameGenerator.generate() + "." + VIDEO_EXTENSION);

        // Videos are copied unchanged, with no re-encoding or metadata rewrite, and the output
        // always gets the .mp4 extension whatever the source format.
        copy(input, output);
        L.d("video save %s", output);

        setVideoData(input, output);

        return output;
    }

    /**
     * 비디오 파일에 gallery 등록
     */
    private void setVideoData(@NonNull File input, @NonNull File output) {
        Date now = new Date();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads the copy, not the source, so gallery data describes the saved
            // file; it is opened even when gallery registration is off.
            retriever.setDataSource(output.getPath());

            addVideoGallery(output, retriever, now);
        } finally {
            // Release failures are only logged, so they neither mask an exception from
            // addVideoGallery nor turn a success into an error.
            try {
                retriever.release();
            } catch (Exception e) {
                L.w("MediaSaverTask retriever release failed");
            }
        }
    }

    private void addVideoGallery(@NonNull File output, @NonNull MediaMetadataRetriever retriever,
            @NonNull Date now) {
        if (mIsAddGallery) {
            //add to gallery
            String locationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            double latitude = 0;
            double longitude = 0;
            if (!Util.stringIsBlank(locationStr)) {
                // The pattern matches signed decimal numbers in order. For example, "+37.5+126.9/"
                // yields "+37.5" first and "+126.9" second, giving latitude 37.5 and longitude
                // 126.9.
                Pattern p = Pattern.compile("([+-]{1}\\d+(?:\\.\\d+)?)");
                Matcher m = p.matcher(locationStr);
                if (m.find()) {
                    String latitudeStr = m.group(1);
                    // Both numbers must be found; a single match leaves latitude and longitude at
                    // 0.
                    if (m.find()) {
                        latitude = Double.parseDouble(latitudeStr);
                        longitude = Double.parseDouble(m.group(1));
                    }
                }
                L.d("gps %s %s %s", locationStr, latitude, longitude);
            }

            AppStorage.addVideo(MainApplication.getInstance().getContentResolver(),
                    output.getPath(),
                    (int) output.length(),
                    output.getName(),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                    now.getTime(),
                    Integer.parseInt(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    Integer.parseInt(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                    latitude,
                    longitude);
        }
    }

    private void copy(@NonNull File src, @NonNull File dst) throws IOException {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            // FileOutputStream truncates an existing dst before the transfer, so a repeated name
            // replaces the earlier file.
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    @Override
    protected void onCancelled(final String s) {
        // Reached whenever cancel was called, including every failure path in doInBackground; a
        // blank result means a plain cancel, and any text is forwarded as the failure message.
        if (Util.stringIsBlank(s)) {
            mListener.onSavingCancelled();
        } else {
            mListener.onSavingFailed(s);
        }
    }

    @Override
    protected void onPostExecute(final String s) {
        // This runs only when the task was not cancelled, where doInBackground returns the output
        // path; mMediaInfo is passed back alongside that path.
        if (Util.stringIsBlank(s)) {
            return;
        }

        mListener.onSavingComplete(mMediaInfo, s);
    }

    /**
     * EXIF's date layout separates the date fields with colons.
     */
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    /**
     * Tags copied from the source when EXIF writing is on; writeImageExif replaces four of them
     * (width, length, date and orientation) with computed values.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIG,
            ExifInterface.TAG_SUBSEC_TIME_DIG,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH
    };
    /**
     * Copied verbatim from the source only when location consent was given.
     */
    private static final String[] EXIF_GPS_TAGS = {
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    /**
     * Callbacks arrive on the UI thread through AsyncTask: onSavingStarted first, then at most one
     * of complete, cancelled or failed.
     */
    public interface MediaSavingListener {
        void onSavingStarted();

        void onSavingComplete(MediaInfo mediaType, String outPath);

        void onSavingCancelled();

        void onSavingFailed(String msg);
    }
}
