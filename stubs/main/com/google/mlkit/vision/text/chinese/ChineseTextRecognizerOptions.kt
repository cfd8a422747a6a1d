// Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit:text-recognition-chinese,
// which no registry here serves): it names the Tesseract languages, Chinese (simplified) with English.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val tesseractLanguages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
