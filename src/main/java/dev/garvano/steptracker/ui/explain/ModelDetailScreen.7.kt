package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Symbols and glossary section: every entry of SYMBOLS and GLOSSARY is drawn as a term row.
@Composable
private fun Symbols(kit: TextKit) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        kit.Heading("記号と用語")
        // This text promises that later sections use only words defined here, so a new term used
        // elsewhere needs a matching entry in SYMBOLS or GLOSSARY.
        kit.Body(
            "この画面に出る記号と、取り違えやすい用語をここにまとめます。" +
                "以降の節は、ここで定義した言葉だけで書いています。",
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Subheading("式の記号")
            // Rows follow the iteration order of SYMBOLS, and each entry must destructure into a
            // name and its text.
            SYMBOLS.forEach { (name, text) -> Term(kit, name, text) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Subheading("取り違えやすい用語")
            GLOSSARY.forEach { (name, text) -> Term(kit, name, text) }
        }
    }
}

@Composable
private fun Term(kit: TextKit, name: String, text: String) {
    // The 3dp gap keeps a name tight to its own description, while 12dp separates one term from
    // the next.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = name,
            color = kit.theme.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        kit.Body(text)
    }
}
