/*
 * Validated paid options; construction fails on an unacceptable password.
 */
package store.tastyplay.pdfpages

/**
 * Платные функции: номера страниц и пароль.
 */
data class PdfProOptions(
    val numberPages: Boolean = false,
    val password: String = ""
) {
    init {
        // Codes 33..126 are printable ASCII without space.
        require(password.isEmpty() || password.length in 8..32 && password.all { it.code in 33..126 }) {
            "Пароль: 8–32 латинских символа, цифры и знаки без пробелов."
        }
    }

    val hasPaidOption get() = numberPages || password.isNotEmpty()
}
