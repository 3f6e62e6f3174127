package com.daldaro.smartaccess.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public abstract class ImageHelper {

    /**
     * Decodes a picture sent by the server as base64; null when it is no image.
     */
    public static Bitmap convertBase64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
