/*
 * Replaces PdfDocument in tests so code under test can write a real PDF. startPage hands out a
 * Page whose Canvas draws into a fresh bitmap, finishPage moves that bitmap into the page list,
 * and writeTo serialises the list. Calls must alternate startPage and finishPage, because only one
 * current bitmap is held and finishPage fails when none was started.
 */
package com.evvivik.weddingcardmaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Stand-in for the platform's PDF back end, which Robolectric lacks (its PdfDocument never gets a
 * native document). Each page is drawn on a white bitmap of the page's size, and writeTo writes a PDF
 * with one page per finished page, holding that bitmap as an RGB image.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        // The Page constructor is not public, so reflection builds it around a Canvas on the
        // bitmap; whatever is drawn there is what writeTo later encodes.
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(Canvas(bitmap), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += current!!
        current = null
    }

    @Implementation
    fun close() {
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Records each object's byte offset before writing it and numbers objects from 1 in call
        // order, so every "n 0 R" reference depends on the order of obj calls.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) {
                pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // After the catalog (1) and page tree (2), each page takes three objects: page, image,
        // content. For page i these are 3+3i, 4+3i and 5+3i, so two pages give kids 3 and 6.
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        for ((i, bitmap) in pages.withIndex()) {
            val w = bitmap.width
            val h = bitmap.height
            val rgb = ByteArrayOutputStream()
            // Each pixel becomes 3 bytes, row by row from the top, with alpha dropped, deflated to
            // match /FlateDecode.
            DeflaterOutputStream(rgb).use { zip ->
                for (y in 0 until h) for (x in 0 until w) {
                    val c = bitmap.getPixel(x, y)
                    zip.write(Color.red(c)); zip.write(Color.green(c)); zip.write(Color.blue(c))
                }
            }
            // Scales the unit image square to w by h at the origin, so the image fills the
            // MediaBox.
            val content = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${4 + i * 3} 0 R >> >> /Contents ${5 + i * 3} 0 R >>")
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>", rgb.toByteArray())
            obj("<< /Length ${content.size} >>", content)
        }
        val xref = pdf.size()
        // The xref table adds entry 0 as the free-list head, hence size offsets.size + 1;
        // startxref points at the byte where xref begins.
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
