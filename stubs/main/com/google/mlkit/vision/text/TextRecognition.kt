// Stand-in for ML Kit's text recognition API (com.google.mlkit:text-recognition-chinese, which no
// registry here serves), with only the members this project calls. The recognition is real: the
// bitmap goes to Debian's Tesseract (`tesseract`, with tesseract-ocr-chi-sim), and its TSV output
// becomes blocks, lines and words with pixel boxes.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}

class TextRecognizer internal constructor(private val languages: String) {
    /** Recognizes off the caller's thread; a failed Task carries any error. */
    fun process(image: InputImage): Task<Text> {
        val png = ByteArrayOutputStream().also { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return Tasks.call(worker) { Text.fromTsv(runTesseract(png)) }
    }

    private fun runTesseract(png: ByteArray): String {
        val process = ProcessBuilder("tesseract", "-", "-", "-l", languages, "tsv").start()
        process.outputStream.use { it.write(png) }
        val tsv = process.inputStream.bufferedReader().readText()
        val errors = process.errorStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "tesseract failed: ${errors.trim()}" }
        return tsv
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }
    }
}

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String, val boundingBox: Rect?, val elements: List<Element>)

    class Element internal constructor(val text: String, val boundingBox: Rect?)

    internal companion object {
        private const val LINE_LEVEL = "4"
        private const val WORD_LEVEL = "5"

        /**
         * Tesseract's TSV has one row per page, block, paragraph, line (level 4) and word (level 5):
         * level, page, block, paragraph, line, word, left, top, width, height, confidence, text.
         */
        fun fromTsv(tsv: String): Text {
            val rows = tsv.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }.toList()
            // Page, block, paragraph and line numbers tie each word to its line.
            val wordsByLine = rows.filter { it[0] == WORD_LEVEL && it[11].isNotBlank() }
                .groupBy({ it.subList(1, 5) }, { Element(it[11], box(it)) })
            val blocks = rows.filter { it[0] == LINE_LEVEL }.groupBy { it[2] }.values.map { lineRows ->
                TextBlock(lineRows.mapNotNull { line ->
                    wordsByLine[line.subList(1, 5)]?.let { words -> Line(words.joinToString(" ") { it.text }, box(line), words) }
                })
            }
            return Text(blocks.filter { it.lines.isNotEmpty() })
        }

        private fun box(row: List<String>): Rect {
            val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
            return Rect(left, top, left + width, top + height)
        }
    }
}
