/*
 * Stand-in for the image crop library com.soundcloud.android.crop (CropUtil: EXIF helpers), which
 * the served library does not expose; see Crop.
 */
package com.soundcloud.android.crop;

import android.media.ExifInterface;

public class CropUtil {
    /**
     * The clockwise rotation, in degrees, that an EXIF orientation asks for.
     */
    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Gives dest the orientation tag of source, as the crop keeps the picture's pixels unrotated.
     */
    static void copyExifRotation(String source, String dest) {
        try {
            ExifInterface in = new ExifInterface(source);
            ExifInterface out = new ExifInterface(dest);
            out.setAttribute(ExifInterface.TAG_ORIENTATION, in.getAttribute(ExifInterface.TAG_ORIENTATION));
            out.saveAttributes();
        } catch (Exception e) {
            // A source without EXIF leaves dest unrotated.
        }
    }
}
