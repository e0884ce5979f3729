/*
 * Immutable preview state: file, page count, title and view transforms.
 */
package store.tastyplay.pdfpages

import java.io.File

data class Preview(val file: File, val pages: Int, val index: Int = 0, val rotate: Int = 0, val title: String, val mirror: Boolean = false, val flip: Boolean = false)
