/*
 * Holds fixed Compose content slots: small composable lambdas that draw the Russian labels, icons
 * and help text for the app's dialogs and result screens. Each lambda's receiver type decides
 * where it can be passed. RowScope slots match the content parameter of Material 3 buttons.
 * LazyItemScope slots are meant for items of a lazy list. Callers pass these values where a
 * content lambda is expected, so wording is edited here rather than at each call site.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * As an object, each val is built once when the object is first used. Every caller then gets the
 * same lambda instance, not a new one on each recomposition.
 */
internal object DialogsSlots {
  /**
   * Has no receiver, so it fits a plain icon slot. The contentDescription is the text that
   * accessibility services read for the close icon.
   */
  val closeIcon: @Composable () -> Unit = { androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Close, contentDescription = "Закрыть") }
  val addToBuildButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Добавить выбранные в сборку") }
  /**
   * A button's content lays out in a Row, so emission order sets visual order: here the left
   * chevron comes before the text "Назад". Both children sit in one lambda.
   */
  val backButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.ChevronLeft, contentDescription = "Предыдущая")
      androidx.compose.material3.Text("Назад") }
  val zoomOneButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Масштаб 1×") }
  /**
   * Mirrors backButton: the text is emitted first and the right chevron after it, so the arrow
   * sits on the trailing side.
   */
  val nextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Далее")
      androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.ChevronRight, contentDescription = "Следующая") }
  /**
   * Calls Title with two strings, a heading and a subtitle. The composable is shown only by its
   * call here.
   */
  val filesReadyTitle: @Composable LazyItemScope.() -> Unit = { Title("Файлы готовы", "Новые документы · исходники остаются целыми") }
  /**
   * Passes lime as accent. That value is defined outside this object, alongside navy and muted,
   * which are used below.
   */
  val resultHero: @Composable LazyItemScope.() -> Unit = { Hero(title = "Результат появится здесь", text = "Соберите выбранные страницы в один PDF или разделите их на PDF внутри ZIP.", accent = lime) }
  val startFromSourcesText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Начать с исходников") }
  val viewPdfButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Посмотреть PDF") }
  val saveButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Сохранить") }
  val sendButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Отправить") }
  val deleteLocalResultButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Удалить локальный результат") }
  val noCloudTitle: @Composable LazyItemScope.() -> Unit = { Title("Без облака для PDF", "PDF по страницам · версия 1.1.0") }
  /**
   * Uses two Texts in one item lambda, a bold heading at 23.sp in navy and a muted body. The
   * numbered steps are separated by "\n" inside a single string. lineHeight 26.sp spaces the lines
   * of that body.
   */
  val fourStepsSection: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.material3.Text("Четыре шага", color = navy, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    androidx.compose.material3.Text("1. Добавьте один или несколько PDF.\n2. Соберите все файлы или добавьте выбранный диапазон.\n3. Меняйте порядок, поворот, дублируйте или убирайте страницы.\n4. Создайте PDF либо ZIP с частями, сохраните или отправьте результат.",
      color = muted, lineHeight = 26.sp)
  }
  /**
   * Follows the same heading-plus-muted-body pattern as fourStepsSection, but sets no explicit
   * lineHeight.
   */
  val yourFilesSection: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.material3.Text("Ваши файлы", color = navy, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    androidx.compose.material3.Text("Приложение работает с отдельными локальными копиями. Исходный документ не перезаписывается. Внешняя отправка происходит только по выбранному вами действию. При удалении приложения его копии и сборка удаляются; заранее сохраните готовые результаты в выбранную папку.",
      color = muted)
  }
  val whatCarriedSection: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.material3.Text("Что переносится", color = navy, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    androidx.compose.material3.Text("Содержимое и геометрия страниц, шрифты, изображения и статическая разметка копируются без общей растеризации. PDF не преобразуется в Word и не редактирует исходный текст. Закладки, активные ссылки, скрипты, вложения и связи обсуждений не переносятся. Защищённые исходники, цифровые подписи и интерактивные формы не импортируются. В PRO можно установить пароль на открытие нового результата и добавить номера страниц.",
      color = muted)
  }
  /**
   * The numeric limits appear here only as display text; nothing in this object reads or checks
   * them. The body uses 13.sp, smaller than the other sections.
   */
  val limitsSection: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.material3.Text("Ограничения", color = navy, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    androidx.compose.material3.Text("20 исходных PDF, до 50 МБ и 300 страниц в каждом, 200 МБ всех исходников. До 300 страниц в сборке и 100 результатов; каждый до 200 МБ, всего до 2 ГБ. Обработка больших документов может занять время. Повреждённый или неподдерживаемый PDF не импортируется.",
      color = muted, fontSize = 13.sp)
  }
  /**
   * The label slots from here to the end contain only text and no icon.
   */
  val privacyPolicyButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Политика конфиденциальности") }
  val contactDeveloperButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Написать разработчику") }
  val licensesButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Открытые библиотеки и лицензии") }
  val closeButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text("Закрыть") }
}
