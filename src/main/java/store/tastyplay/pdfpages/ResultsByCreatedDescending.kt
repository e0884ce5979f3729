/*
 * Orders results newest first by comparing created values in reverse.
 */
package store.tastyplay.pdfpages

class ResultsByCreatedDescending : Comparator<Result> {
    override fun compare(
        a: Result,
        b: Result,
    ): Int = compareValues(b.created, a.created)

}
