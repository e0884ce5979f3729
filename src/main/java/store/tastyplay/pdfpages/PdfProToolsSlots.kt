/*
 * Supplies fixed Russian-language composable slots for the PRO PDF options screen: password field
 * labels, a section header and a hint for when nothing is ready yet.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PdfProToolsSlots {
  val passwordTitleText: @Composable (() -> Unit) = @Composable {
    androidx.compose.material3.Text(
      text = "Пароль PDF"
    )
  }

  val repeatPasswordText: @Composable (() -> Unit) = @Composable {
    androidx.compose.material3.Text(
      text = "Повторите пароль PDF"
    )
  }

  /**
   * The LazyItemScope receiver means this slot can only be invoked inside a lazy list item.
   */
  val proHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Title(
      "PDF с параметрами PRO",
      "Пароль на открытие и номера страниц · 299 ₽ разово",
    )
  }

  /**
   * Tells the user to add a PDF and pick pages on the «Сборка» tab first, drawn in the muted
   * colour.
   */
  val noPagesHint: @Composable (LazyItemScope.() -> Unit) = @Composable {
    androidx.compose.material3.Text(
      text = "Сначала добавьте PDF и выберите страницы во вкладке «Сборка».",
      color = muted,
    )
  }
}
