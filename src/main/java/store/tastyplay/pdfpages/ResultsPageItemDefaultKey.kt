/*
 * Key function that returns null for any item passed in.
 */
package store.tastyplay.pdfpages

object ResultsPageItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
