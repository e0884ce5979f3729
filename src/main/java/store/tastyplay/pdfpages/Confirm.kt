/*
 * Bundles a confirmation's title, message text and the action to run.
 */
package store.tastyplay.pdfpages

internal data class Confirm(val title: String, val text: String, val action: () -> Unit)
