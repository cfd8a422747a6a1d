// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), with only the members this
// project calls: it holds the bitmap that the Tesseract-backed TextRecognizer stand-in reads.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The image upright: a non-zero [rotationDegrees] is applied to a copy of [bitmap]. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true),
        )
    }
}
