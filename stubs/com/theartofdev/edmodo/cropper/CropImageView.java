// Stand-in for Android Image Cropper's CropImageView: only its Guidelines option enum is used.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When crop guidelines are shown; the app always asks for them. */
    public enum Guidelines {
        ON
    }
}
