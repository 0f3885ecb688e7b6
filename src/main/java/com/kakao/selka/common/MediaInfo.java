/*
 * Describes one image or video file together with its editing state. That state is an
 * orientation-corrected size, a user rotation, a crop rectangle kept in media coordinates, the
 * decoded bitmap size, and the chosen sticker and filter. setCropRect and adjustCropRect keep the
 * crop square, and the Bitmap* methods convert it to and from decoded-bitmap pixels using
 * bitmapWidth and bitmapHeight. Instances travel as Parcelables, and CREATOR rebuilds
 * MediaImageInfo or MediaVideoInfo from the type written first.
 */
package com.kakao.selka.common;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kakao.fotolab.corinne.utils.Size;
import com.kakao.selka.camera.sticker.model.Sticker;

import java.io.File;

public abstract class MediaInfo implements Parcelable {

    public enum Type {
        VIDEO, IMAGE
    }

    protected Type type;
    protected String path;
    protected int orientation;
    /**
     * Display-oriented size, already swapped by the six-argument constructor for a quarter-turn
     * orientation. cropRect is measured in this space.
     */
    protected int width;
    protected int height;
    protected String mimeType;
    protected int rotation;
    /**
     * getCropRect hands out copies, so callers change the crop only through the setters.
     */
    protected RectF cropRect = new RectF();
    /**
     * Zero means unknown, and the bitmap crop conversions then fall back to the unscaled cropRect.
     */
    protected int bitmapWidth;
    protected int bitmapHeight;
    protected String stickerName = Sticker.NONE.getName();
    protected String filterId;

    public MediaInfo(Parcel in) {
    }

    /**
     * Used for freshly read media. Edit state is reset, and the dimensions are swapped when the
     * orientation is not a multiple of 180: a 4000x3000 file with orientation 90 becomes
     * 3000x4000. A default crop is then computed from the swapped size.
     */
    protected MediaInfo(@NonNull Type type, String path, int orientation, int width, int height, String mimeType) {
        this.type = type;
        this.path = path;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.rotation = 0;
        this.cropRect.setEmpty();
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;

        if (orientation % 180 != 0) {
            // swap dimensions for images rotated by 90 or 270 degrees
            int tmp = this.width;
            this.width = this.height;
            this.height = tmp;
        }

        initializeCropRect();
    }

    /**
     * Restores already computed state, as CREATOR does, so nothing is swapped or recomputed.
     * stickerName and filterId keep their defaults and must be set separately.
     */
    protected MediaInfo(@NonNull Type type, String path, int orientation, int width, int height, String mimeType,
                        int rotation, RectF cropRect, int bitmapWidth, int bitmapHeight) {
        this.type = type;
        this.path = path;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.rotation = rotation;
        this.cropRect.set(cropRect);
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
    }

    protected MediaInfo(@NonNull MediaInfo mediaInfo) {
        set(mediaInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR field for field, so adding a field
     * means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.name());
        dest.writeString(this.path);
        dest.writeInt(this.orientation);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.mimeType);
        dest.writeInt(this.rotation);
        this.cropRect.writeToParcel(dest, flags);
        dest.writeInt(this.bitmapWidth);
        dest.writeInt(this.bitmapHeight);
        dest.writeString(this.stickerName);
        dest.writeString(this.filterId);
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            MediaInfo mediaInfo = null;
            // The type is written by name, so valueOf rebuilds it; the reads below follow
            // writeToParcel exactly.
            Type type = Type.valueOf(in.readString());
            String path = in.readString();
            int orientation = in.readInt();
            int width = in.readInt();
            int height = in.readInt();
            String mimeType = in.readString();
            int rotation = in.readInt();
            RectF cropRect = RectF.CREATOR.createFromParcel(in);
            int bitmapWidth = in.readInt();
            int bitmapHeight = in.readInt();
            String stickerName = in.readString();
            String filterId = in.readString();

            if (type.equals(Type.IMAGE)) {
                mediaInfo = new MediaImageInfo(path, orientation, width, height, mimeType,
                        rotation, cropRect, bitmapWidth, bitmapHeight);

                // The ten-argument constructors do not take the sticker and filter, so they are
                // set afterwards.
                mediaInfo.setStickerName(stickerName);
                mediaInfo.setFilterId(filterId);
            } else if (type.equals(Type.VIDEO)) {
                mediaInfo = new MediaVideoInfo(path, orientation, width, height, mimeType,
                        rotation, cropRect, bitmapWidth, bitmapHeight);

                mediaInfo.setStickerName(stickerName);
                mediaInfo.setFilterId(filterId);
            }

            return mediaInfo;
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    /**
     * Copies every field, including sticker and filter. The crop is copied into this object's own
     * RectF rather than shared.
     */
    public void set(@NonNull MediaInfo mediaInfo) {
        this.type = mediaInfo.type;
        this.path = mediaInfo.path;
        this.orientation = mediaInfo.orientation;
        this.width = mediaInfo.width;
        this.height = mediaInfo.height;
        this.mimeType = mediaInfo.mimeType;
        this.rotation = mediaInfo.rotation;
        this.cropRect.set(mediaInfo.cropRect);
        this.bitmapWidth = mediaInfo.bitmapWidth;
        this.bitmapHeight = mediaInfo.bitmapHeight;
        this.stickerName = mediaInfo.stickerName;
        this.filterId = mediaInfo.filterId;
    }

    /**
     * Takes over only the rotation and crop, leaving path, sizes, sticker and filter as they are.
     */
    public void setEditInfo(MediaInfo ediMediaInfo) {
        this.rotation = ediMediaInfo.rotation;
        this.cropRect.set(ediMediaInfo.cropRect);
    }

    /**
     * Places a default square crop with side 2 * min(width, height) * C.CROP_RADIUS, centred by
     * fractions of the size. The _169 centre factors are used when height/width is within 0.01 of
     * 16/9: 1080x1920 gives 1.778 and takes that branch, while 1080x1080 does not. adjustCropRect
     * then fits the square inside the media.
     */
    private void initializeCropRect() {
        float ratio = (float) height / width;
        float ratio_48 = 16f / 9f;
        float ratio_epsilon = 0.01f;
        int cropRadius = (int) (Math.min(width, height) * C.CROP_RADIUS);

        int centerX;
        int centerY;

        if (Math.abs(ratio - ratio_48) < ratio_epsilon) {
            centerX = (int) (width * C.CROP_CENTER_X_169);
            centerY = (int) (height * C.CROP_CENTER_Y_169);
        } else {
            centerX = (int) (width * C.CROP_CENTER_X);
            centerY = (int) (height * C.CROP_CENTER_Y);
        }

        setCropRect(centerX, centerY, cropRadius);
        adjustCropRect();
    }

    public abstract int getMinCropSize();

    /**
     * Checks only that path names an existing regular file, not that it decodes.
     */
    public boolean isValid() {
        File f = new File(path);
        return f.exists() && f.isFile();
    }

    public Type getType() {
        return type;
    }

    public boolean isImageType() {
        return type.equals(Type.IMAGE);
    }

    public boolean isVideoType() {
        return type.equals(Type.VIDEO);
    }

    public String getPath() {
        return path;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Adds without wrapping; adjustRotate brings the value back into 0 to 359.
     */
    public void rotate90degrees() {
        this.rotation += 90;
    }

    /**
     * Java's % keeps the sign, so negatives get 360 added: -90 becomes 270, and 450 becomes 90.
     */
    public void adjustRotate() {
        this.rotation %= 360;
        this.rotation += this.rotation < 0 ? 360 : 0;
    }

    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    /**
     * Largest centred square: for 1000x800 this gives (100, 0, 900, 800).
     */
    public void setCropRectCenter() {
        float cropRadius = Math.min(width, height) * 0.5f;
        setCropRect(width * 0.5f, height * 0.5f, cropRadius);
    }

    /**
     * Turns any rectangle into a square with the same centre and a side equal to its shorter edge,
     * so (0, 0, 400, 200) becomes (100, 0, 300, 200).
     */
    public void setCropRect(float left, float top, float right, float bottom) {
        setCropRect((left + right) * 0.5f, (top + bottom) * 0.5f, Math.min(right - left, bottom - top) * 0.5f);
    }

    /**
     * radius is half the square's side.
     */
    protected void setCropRect(float cx, float cy, float radius) {
        cropRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    /**
     * Shrinks the crop to fit and slides it back inside the media while keeping it square.
     * maxCropRadius and minCropRadius hold side lengths: the side is the smallest of width, height
     * and the current crop sides, raised to getMinCropSize, and cropRadius is half of it. For
     * 1000x800 with a 200-wide crop centred at (950, 400), the square is (850, 300, 1050, 500).
     * Its right edge exceeds 1000, so it moves to (800, 300, 1000, 500).
     */
    public void adjustCropRect() {
        float maxCropRadius = Math.min(width, Math.min(height, Math.min(cropRect.width(), cropRect.height())));
        int minCropRadius = getMinCropSize();
        float cropRadius = Math.max(minCropRadius, maxCropRadius) * 0.5f;
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        cropRect.set(cx - cropRadius, cy - cropRadius, cx + cropRadius, cy + cropRadius);
        if (cropRect.left < 0) {
            cropRect.left = 0;
            cropRect.right = (cropRadius * 2);
        } else if (cropRect.right > width) {
            cropRect.right = width;
            cropRect.left = (width - cropRadius * 2);
        }
        if (cropRect.top < 0) {
            cropRect.top = 0;
            cropRect.bottom = (cropRadius * 2);
        } else if (cropRect.bottom > height) {
            cropRect.bottom = height;
            cropRect.top = (height - cropRadius * 2);
        }
    }

    public void setBitmapSize(int w, int h) {
        bitmapWidth = w;
        bitmapHeight = h;
    }

    public Size getBitmapSize() {
        return new Size(bitmapWidth, bitmapHeight);
    }

    public RectF getBitmapRect() {
        return new RectF(0f, 0f, bitmapWidth, bitmapHeight);
    }

    public RectF getBitmapCropRect() {
        return getBitmapCropRect(0, 0);
    }

    /**
     * Scales the crop from media coordinates into a target image. A non-positive size falls back
     * to the bitmap size, and if that is still zero the crop is returned unscaled. For width 1000
     * and a 500-wide bitmap, scaleX is 0.5, so a left edge of 200 maps to 100.
     */
    public RectF getBitmapCropRect(int imageWidth, int imageHeight) {
        if (imageWidth <= 0) {
            imageWidth = bitmapWidth;
        }
        if (imageHeight <= 0) {
            imageHeight = bitmapHeight;
        }
        if (imageWidth != 0 && imageHeight != 0) {
            float scaleX = (float) imageWidth / (float) width;
            float scaleY = (float) imageHeight / (float) height;
            return new RectF(cropRect.left * scaleX, cropRect.top * scaleY, cropRect.right * scaleX, cropRect.bottom * scaleY);
        }
        return new RectF(cropRect);
    }

    /**
     * Inverse of getBitmapCropRect: it multiplies by width/bitmapWidth, so with those at 1000 and
     * 500 a bitmap left edge of 100 becomes 200. Without a bitmap size the rect is stored
     * unchanged. No squaring or clamping is applied here.
     */
    public void setBitmapCropRect(RectF rect) {
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            cropRect.set(rect);
            return;
        }
        float scaleX = (float) width / (float) bitmapWidth;
        float scaleY = (float) height / (float) bitmapHeight;
        cropRect.set(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
    }

    public void setBitmapCroRect(float cx, float cy, float radius) {
        setBitmapCropRect(new RectF(cx - radius, cy - radius, cx + radius, cy + radius));
    }

    /**
     * View pixels per bitmap pixel across the crop: a 300-wide view crop over a 600-wide bitmap
     * crop gives 0.5.
     */
    public float getViewScaleFromBitmap(RectF viewCropRect) {
        RectF bitmapRect = getBitmapCropRect();
        float viewScale = viewCropRect.width() / bitmapRect.width();
        return viewScale;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    /**
     * Identity is the type plus the path only; edit state, sizes, sticker and filter are ignored,
     * and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaInfo that = (MediaInfo) o;

        if (type != that.type) return false;
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    /**
     * Copies through the subclass copy constructor, and returns null for a null argument.
     */
    @Nullable
    public static MediaInfo create(@NonNull MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            if (mediaInfo.type.equals(Type.IMAGE)) {
                return new MediaImageInfo((MediaImageInfo) mediaInfo);
            } else if (mediaInfo.type.equals(Type.VIDEO)) {
                return new MediaVideoInfo((MediaVideoInfo) mediaInfo);
            }
        }
        return null;
    }

    @Nullable
    public static MediaInfo create(String path) {
        return create(Type.IMAGE, path);
    }

    /**
     * Applies the caller's crop squared around its centre, then fits it into the media.
     */
    public static MediaInfo create(Type type, String path, RectF cropRect) {
        MediaInfo mediaInfo = create(type, path);
        mediaInfo.setCropRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        mediaInfo.adjustCropRect();
        return mediaInfo;
    }

    @Nullable
    public static MediaInfo create(Type type, String path) {
        if (type.equals(Type.IMAGE)) {
            return MediaImageInfo.create(path);
        } else if (type.equals(Type.VIDEO)) {
            return MediaVideoInfo.create(path);
        }

        return null;
    }

    /**
     * Builds from known values through the six-argument constructors, so the orientation swap and
     * the default crop apply.
     */
    @Nullable
    public static MediaInfo create(@NonNull Type type, String path, int orientation, int width, int height, String mimeType) {
        if (type.equals(Type.IMAGE)) {
            return new MediaImageInfo(path, orientation, width, height, mimeType);
        } else if (type.equals(Type.VIDEO)) {
            return new MediaVideoInfo(path, orientation, width, height, mimeType);
        }

        return null;
    }
}
