/*
 * Holds the main screen's fixed UI pieces (button labels, icons, list headers and notes, all with
 * Russian text) as ready-made composable lambdas that callers pass straight into slot parameters.
 * Each value's receiver type shows where it fits. A RowScope value fills a button's content row, a
 * LazyItemScope value is the body of a lazy-list item, and a value with no receiver fills a plain
 * slot such as an icon button's content. Nothing here holds state or depends on call order.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Because these are vals on an object, each lambda is created once and the same instance is handed
 * over on every recomposition, not rebuilt inside the calling composable.
 */
object MainActivitySlots {
  /**
   * The RowScope receiver matches the content parameter of Material3 Button and TextButton, so
   * this value can be passed as that argument as it is.
   */
  val RepeatButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Повторить")
  }

  /**
   * No receiver, so it fits slots typed as plain composables, such as IconButton content. The
   * content description is the only spoken label an icon-only button gets.
   */
  val HideMessageIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = "Скрыть сообщение")
  }

  val ContinueTextButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Продолжить")
  }

  val CancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  val CancelOperationText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отменить операцию")
  }

  val WorkOnPhoneText: @Composable () -> Unit = @Composable {
    Text(text = "Работаю на телефоне")
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a LazyListScope item
   * call.
   */
  val TitleItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Title(title = "PDF по страницам", subtitle = "Собрать, отобрать и разделить — офлайн")
  }

  val HeroSources: @Composable LazyItemScope.() -> Unit = @Composable {
    Hero(title = "Исходники остаются целыми", text = "Добавьте PDF через системное окно. На телефоне сохранится отдельная копия для работы.")
  }

  val AddPdfButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The description is null because the text next to it already names the action, so screen
    // readers do not announce the button twice.
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    // The leading space is the only gap between the icon and the label, since this row has no
    // spacer.
    Text(text = " Добавить PDF")
  }

  val OpenSampleButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Открыть пример: 3 страницы")
  }

  val CollectAllFilesButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Собрать все файлы по порядку")
  }

  val SelectPagesButton: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Выбрать страницы")
  }

  val ViewButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Смотреть")
  }

  val RemoveLocalCopyButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Убрать локальную копию")
  }

  val LimitsItemText: @Composable LazyItemScope.() -> Unit = @Composable {
    // The 12 sp size and muted colour set this apart as a secondary note below the main controls.
    // The figures are shown as fixed text, so changing a limit means editing this string as well.
    Text(text = "До 20 PDF, 50 МБ на файл, 200 МБ исходников и 300 страниц в сборке. Защищённые исходники, цифровые подписи и интерактивные формы не импортируются.", fontSize = 12.sp, color = muted)
  }

  val HeroStart: @Composable LazyItemScope.() -> Unit = @Composable {
    Hero(title = "Начните с исходников", text = "Добавьте PDF, выберите нужные номера страниц или соберите все файлы.", accent = lime)
  }

  val ToSourceFilesButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "К исходным файлам")
  }

  val CollectPdfButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Собрать PDF")
  }

  val SplitZipButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Разделить в ZIP")
  }

  val CancelAssemblyButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отменить")
  }

  val ClearAssemblyButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Очистить сборку")
  }

  /**
   * These icon slots carry their meaning only through contentDescription, so each one names its
   * action (up, down, rotate 90°, duplicate, remove from the assembly) for accessibility.
   */
  val MoveUpIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.ArrowUpward, contentDescription = "Выше")
  }

  val MoveDownIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.ArrowDownward, contentDescription = "Ниже")
  }

  val RotateIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.RotateRight, contentDescription = "Повернуть на 90 градусов")
  }

  val DuplicateIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Дубликат страницы")
  }

  val RemovePageIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.DeleteOutline, contentDescription = "Убрать страницу из сборки")
  }

  /**
   * This uses the same small muted style as the limits note, so the two notes look alike in the
   * list.
   */
  val NewPdfNoteText: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Новый PDF сохраняет содержимое страниц без общей растеризации. Закладки, активные ссылки и связи обсуждений не переносятся; исходные документы остаются у вас.", fontSize = 12.sp, color = muted)
  }
}
