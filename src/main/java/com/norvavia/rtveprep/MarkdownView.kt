/*
 * Renders a section's text in Compose as a column of blocks. SectionBody either parses the text
 * with MarkdownLite.parse or, for legal sections, uses the raw paragraphs. It wraps every block in
 * a box that can be highlighted and tapped, and MdBlockView draws each block according to its
 * type. Inline spans go through inlineText, and tables go through TableView. The same index i is
 * passed to isHighlighted and onClick, so callers must count blocks for markdown sections and
 * paragraphs for legal ones.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Background for highlighted blocks: a dark amber on dark themes, a pale
// yellow on light themes, chosen by the active theme's background.
@Composable
fun highlightColor(): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        Color(0xFF5A4A12)
    } else {
        Color(0xFFFFF0A6)
    }

// Inline markdown as styled text, memoised per text and code background.
@Composable
private fun inlineText(s: String): AnnotatedString {
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    // Keying on codeBg as well as the text means a theme change rebuilds the string with the new
    // code background, instead of reusing a stale cached colour.
    return remember(s, codeBg) {
        buildAnnotatedString {
            // The code check comes first, so a span flagged both code and bold renders in
            // monospace without bold.
            for (span in MarkdownLite.inline(s)) when {
                span.code -> withStyle(
                    SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg),
                ) { append(span.text) }
                span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(span.text)
                }
                else -> append(span.text)
            }
        }
    }
}

/**
 * Renders a section's text as markdown (headings, nested lists, tables,
 * blockquotes, code blocks) with per-block highlighting and either text
 * selection or tap handling. Legal sections (kind == "legal") show their
 * paragraphs verbatim instead.
 */
@Composable
fun SectionBody(
    section: Section,
    fontSize: Float,
    isHighlighted: (Int) -> Boolean,
    onClick: ((Int) -> Unit)?,
) {
    // A null result marks the verbatim path; everything below tests blocks for null instead of
    // checking section.kind again.
    val blocks = remember(section.id, section.text) {
        if (section.kind == "legal") null else MarkdownLite.parse(section.text)
    }
    val highlight = highlightColor()

    // The block list is built as a lambda so the same content can be placed either inside or
    // outside a SelectionContainer.
    val content: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement
            .spacedBy((fontSize * 0.55f).dp)) {
            // The gap between blocks scales with the font; at fontSize 16 it is 16 × 0.55 = 8.8dp.
            val count = blocks?.size ?: section.paragraphs.size
            for (i in 0 until count) {
                // The background is applied before the padding, so the rounded highlight also
                // covers the 4dp/2dp padding around the block text.
                var mod = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isHighlighted(i)) highlight else Color.Transparent,
                        RoundedCornerShape(6.dp)
                    )
                // A block becomes clickable only when a handler is supplied; otherwise taps fall
                // through to text selection.
                if (onClick != null) mod = mod.clickable { onClick(i) }
                Box(modifier = mod.padding(horizontal = 4.dp, vertical = 2.dp)) {
                    if (blocks == null) {
                        Text(
                            section.paragraphs[i],
                            fontSize = fontSize.sp,
                            lineHeight = (fontSize * 1.5f).sp,
                        )
                    } else {
                        // blocks[i] is in range because count was taken from blocks.size on this
                        // path.
                        MdBlockView(blocks[i], fontSize)
                    }
                }
            }
        }
    }
    // Selection and tapping are mutually exclusive, so the two gestures never compete for the same
    // touches.
    if (onClick == null) {
        // Text is selectable only when blocks aren't tappable.
        SelectionContainer { content() }
    } else {
        content()
    }
}

@Composable
private fun MdBlockView(block: MdBlock, fontSize: Float) {
    val base = fontSize.sp
    val lineH = (fontSize * 1.5f).sp
    when (block) {
        is MdBlock.Heading -> {
            // Levels 1 and 2 share the larger scale and every deeper level uses the smaller one;
            // at fontSize 16 this gives 20.8sp or 17.92sp, with line height 1.3 times that.
            val size = fontSize * (if (block.level <= 2) 1.3f else 1.12f)
            Text(
                inlineText(block.text),
                fontSize = size.sp,
                lineHeight = (size * 1.3f).sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        is MdBlock.Paragraph ->
            Text(inlineText(block.text), fontSize = base, lineHeight = lineH)
        is MdBlock.ListItems -> Column(
            verticalArrangement = Arrangement
                .spacedBy(4.dp)
        ) {
            // Each nesting level indents by 22dp, so an item at depth 2 starts 44dp in.
            for (item in block.items) Row(
                modifier = Modifier.padding(
                    start = (item.depth * 22).dp
                ),
                verticalAlignment = Alignment.Top,
            ) {
                // A numbered item keeps its number at any depth; unnumbered items get a filled
                // bullet at the top level and a hollow one when nested.
                val marker = when {
                    item.number != null -> "${item.number}."
                    item.depth == 0 -> "•"
                    else -> "◦"
                }
                // The marker column has a fixed width (28.8dp at fontSize 16), so item text lines
                // up regardless of marker length; the text then takes the remaining width through
                // weight(1f).
                Text(
                    marker, fontSize = base, lineHeight = lineH,
                    modifier = Modifier.width((fontSize * 1.8f).dp),
                )
                Text(
                    inlineText(item.text), fontSize = base, lineHeight = lineH,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        is MdBlock.Quote -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ) {
            Text(
                inlineText(block.text), fontSize = base, lineHeight = lineH,
                modifier = Modifier.padding(12.dp),
            )
        }
        is MdBlock.Table -> TableView(block, fontSize)
        is MdBlock.Code -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) {
            // Code keeps its line breaks and does not wrap, so long lines scroll sideways inside
            // the block rather than widening the page.
            Box(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp)
            ) {
                // Code is drawn at 0.85 times the body size; at fontSize 16 that is 13.6sp, with a
                // 20sp line height.
                Text(
                    block.text,
                    fontFamily = FontFamily.Monospace,
                    fontSize = (fontSize * 0.85f).sp,
                    lineHeight = (fontSize * 1.25f).sp,
                    softWrap = false,
                )
            }
        }
    }
}

// Tables scroll horizontally as a whole; each column's width is estimated from
// its longest cell's plain text (clamped to 5..26 characters). The header row
// is bold on a tinted background.
@Composable
private fun TableView(table: MdBlock.Table, fontSize: Float) {
    val border = MaterialTheme.colorScheme.outline
    val headerBg = MaterialTheme.colorScheme.surfaceContainerHighest
    val size = fontSize * 0.9f
    // The header becomes row 0 of this list, which is why rowIdx == 0 selects the header styling
    // below.
    val rows = listOf(table.header) + table.rows
    // The header sets the number of columns. Short rows read missing cells as empty, and cells
    // past the header's count are never drawn. Example at fontSize 16 (size 14.4): a longest cell
    // of 10 characters gives 10 × 14.4 × 0.62 + 16 = 105.28dp, while a 3-character column is
    // raised to 5 characters and gives 60.64dp.
    val colWidths = remember(table, fontSize) {
        table.header.indices.map { col ->
            val chars = rows.maxOf { row ->
                MarkdownLite.inlinePlain(row.getOrElse(col) { "" }).length
            }
            (chars.coerceIn(5, 26) * size * 0.62f + 16f).dp
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
    ) {
        // The outer rounded border frames the whole grid, and each cell also draws its own 0.5dp
        // border.
        Column(modifier = Modifier.border(1.dp, border, RoundedCornerShape(4.dp))) {
            // Each row's minimum intrinsic height, together with fillMaxHeight on the cells, makes
            // every cell as tall as the row's tallest one, so borders and header tint line up.
            rows.forEachIndexed { rowIdx, row ->
                Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                    colWidths.forEachIndexed { col, w ->
                        Box(
                            modifier = Modifier
                                .width(w)
                                .fillMaxHeight()
                                .background(
                                    if (rowIdx == 0) headerBg else Color.Transparent
                                )
                                .border(0.5.dp, border)
                                .padding(6.dp)
                        ) {
                            // Cells are styled with inlineText, but their widths come from plain
                            // text, so code or bold spans can render slightly wider than the
                            // estimate.
                            Text(
                                inlineText(row.getOrElse(col) { "" }),
                                fontSize = size.sp,
                                lineHeight = (size * 1.35f).sp,
                                fontWeight = if (rowIdx == 0) {
                                    // Only header cells are bolded; null leaves body cells at the
                                    // default weight.
                                    FontWeight.Bold
                                } else null,
                            )
                        }
                    }
                }
            }
        }
    }
}
