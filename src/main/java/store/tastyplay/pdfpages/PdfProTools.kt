/*
 * Renders a Compose settings screen for the current page assembly, where the user picks a result
 * name, page numbering, an open password and optional ZIP splitting, then passes those choices to
 * the create callback. Each input lives in remembered local state. Validity is recomputed on every
 * recomposition from that state, and the create button stays disabled until every check passes.
 * While busy is true, every control except the create button's own busy check is disabled.
 */
package store.tastyplay.pdfpages

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PdfProToolsPage(data: Workspace,busy:Boolean,activity:ComponentActivity,create:(String,Int?,PdfProOptions)->Unit){
    // The purchase status is re-read only when ProUi.revision changes; otherwise the remembered
    // value survives recompositions.
    val owned=remember(ProUi.revision){ProPurchase(activity).active()}
    var name by remember{mutableStateOf("PDF_PRO")}
    var numbering by remember{mutableStateOf(true)}
    var protectWithPassword by remember{mutableStateOf(false)}
    var password by remember{mutableStateOf("")}
    var confirm by remember{mutableStateOf("")}
    var zip by remember{mutableStateOf(false)}
    var count by remember{mutableStateOf("10")}
    // This is null for an empty or non-numeric field. Because input is limited to three digits, it
    // can only range from 0 to 999.
    val pages=count.toIntOrNull()
    // Password: 8..32 printable ASCII characters without spaces, both fields equal
    val passwordValid=!protectWithPassword||
        password.length in 8..32 && password.all{it.code in 33..126} && password==confirm
    LazyColumn(Modifier.fillMaxSize(),contentPadding=PaddingValues(18.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){
        item{Spacer(Modifier.height(4.dp))}
        item{
            Hero(if(owned)"PRO открыт" else "Дополнительные инструменты","${pageCount(data.assembly.size)} в сборке. Обработка остаётся на телефоне, исходные файлы не изменяются.",lime)
            OutlinedButton({ProUi.show(activity)},Modifier.fillMaxWidth(),enabled=!busy){
                Text(if(owned)"Покупка и восстановление" else "Открыть PRO")
            }
        }
        if(data.assembly.isEmpty()) item{Panel{Text("Сначала добавьте файлы и соберите страницы на вкладке «Сборка».")}}
        // Input is cut to 120 characters. Blankness is checked only at the create button.
        item{Input(name,{name=it.take(120)},"Имя результата")}
        item{
            Row{Checkbox(numbering,{numbering=it},enabled=!busy);Text("Нумерация страниц",Modifier.padding(top=12.dp))}
            Text("Формат 1 / 3 на светлой подложке внизу страницы, поверх содержимого. В частях ZIP сохраняется сквозная нумерация всей сборки.",color=muted,fontSize=13.sp)
        }
        item{
            Row{Checkbox(protectWithPassword,{protectWithPassword=it},enabled=!busy);Text("Пароль на открытие PDF",Modifier.padding(top=12.dp))}
            Text("Создаётся новая копия с AES-128. После открытия печать и изменение разрешены. Пароль не сохраняется приложением и не восстанавливается сервером.",color=muted,fontSize=13.sp)
        }
        if(protectWithPassword){
            item{
                // Entry is capped at 64 characters, but validation accepts only 8 to 32, so a long
                // paste stays invalid rather than being truncated to fit.
                OutlinedTextField(password,{password=it.take(64)},Modifier.fillMaxWidth(),enabled=!busy,label={Text("Пароль")},visualTransformation=PasswordVisualTransformation(),singleLine=true)
            }
            item{
                OutlinedTextField(confirm,{confirm=it.take(64)},Modifier.fillMaxWidth(),enabled=!busy,label={Text("Повторите пароль")},visualTransformation=PasswordVisualTransformation(),singleLine=true)
                Text("8–32 латинских символа, цифры и знаки без пробелов. Сохраните пароль самостоятельно.",color=muted,fontSize=13.sp)
                // The error appears only after something is typed, so empty fields do not show it.
                if((password.isNotEmpty()||confirm.isNotEmpty())&&!passwordValid)
                    Text("Проверьте формат и совпадение паролей.",color=MaterialTheme.colorScheme.error)
            }
        }
        item{
            Row{Checkbox(zip,{zip=it},enabled=!busy);Text("Разделить результат в ZIP",Modifier.padding(top=12.dp))}
        }
        if(zip)item{
            // Non-digits are stripped on every change. For example, typing "1a5" leaves "15",
            // which gives 15 pages per part.
            Input(count,{count=it.filter(Char::isDigit).take(3)},"Страниц в каждом PDF",true)
            Text("ZIP содержит 001.pdf, 002.pdf и далее. Если включён пароль, он защищает каждый PDF внутри, а не сам ZIP.",color=muted,fontSize=13.sp)
        }
        item{
            // The page count is sent only when ZIP is on, and null otherwise. If protection is
            // off, an empty string is sent in place of the typed password, which is kept in state
            // but not used.
            Button({create(name,if(zip)pages else null,PdfProOptions(numbering,if(protectWithPassword)password else ""))},Modifier.fillMaxWidth(),
                enabled=!busy&&data.assembly.isNotEmpty()&&name.isNotBlank()&&
                    (numbering||protectWithPassword)&&passwordValid&&(!zip||(pages!=null&&pages in 1..300))){
                Text(if(zip)"Создать ZIP · PRO" else "Создать PDF · PRO")
            }
            Text("Объединение, обычное разделение, поворот и выбор страниц доступны бесплатно во вкладке «Сборка».",color=muted,fontSize=12.sp)
        }
    }
}
