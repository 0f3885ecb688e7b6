/*
 * ImageView that displays the image at a file path. Paths whose extension is png are loaded
 * through Glide; everything else is decoded as WebP. In that case only the first frame becomes an
 * ARGB_8888 bitmap, and the decoder is released right afterwards.
 */
package com.kakao.fotocell.webplibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.kakao.selka.util.L;

public class WebpImageView extends ImageView {

    private final static String WEBP = "webp";
    private final static String PNG = "png";

    public WebpImageView(Context context) {
        this(context, null);
    }

    public WebpImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebpImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

    }

    /**
     * The WebP branch shows nothing new when create returns null or frame 1 fails to decode.
     * release can follow the bitmap creation because by then the pixels already sit in a Java int
     * array.
     */
    public void setImagePath(String imagePath) {
        String extension = getExtension(imagePath);
        L.d("type %s", extension);
        if(extension.equals(PNG)) {
            Glide.with(getContext())
                    .load(imagePath)
                    .into(this);
        } else {
            // The first frame is shown. BGRA bytes read as little-endian ints are ARGB colors.
            WebpImage image = WebpImage.create(imagePath, WebpImage.WEBP_CSP_MODE.MODE_BGRA);
            if (image != null) {
                if (image.decode(1)) {
                    setImageBitmap(Bitmap.createBitmap(image.getFrame(1).getFrame(),
                            image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
                }
                image.release();
            }
        }
    }

    /**
     * Takes the text after the last dot and lowercases it, so b.PNG gives png; with no dot,
     * lastIndexOf returns -1 and the whole path comes back, e.g. photo gives photo.
     */
    private static String getExtension(String fileStr) {
        return fileStr.substring(fileStr.lastIndexOf(".") + 1, fileStr.length()).toLowerCase();
    }
}
