package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.core.weight.WeightForecast

/**
 * Renders the weight extrapolation formula. Its symbols are wrapped into formula lines and shown
 * through [TextKit.MediaBlock]. A spoken recital comes from a separate [TextKit.VisualReadout],
 * and a plain text line follows. [hasBaseline] adds `w0` to the symbol list. [strengthActive]
 * adds the strength-related symbols.
 */
@Composable
private fun Formula(kit: TextKit, hasBaseline: Boolean, strengthActive: Boolean) {
    // Some symbols carry a plain-language synonym; strength symbols are listed only when active.
    val symbols = buildList {
        // Insertion order sets both the display order and where the lines wrap.
        if (hasBaseline) add(FormulaSymbol("w_0", Symbol.LatestBaseline))
        add(FormulaSymbol("\u0394w", Symbol.BalanceEffect))
        add(FormulaSymbol("\u03c4_E"))
        add(FormulaSymbol("h"))
        add(FormulaSymbol("slope", Symbol.TrendCoefficient))
        add(FormulaSymbol("\u03c1"))
        add(FormulaSymbol("q"))
        add(FormulaSymbol("t"))
        // The four strength symbols are appended last, so they always wrap after the base symbols.
        if (strengthActive) {
            add(FormulaSymbol("\u03b2", Symbol.StrengthEnergyCost))
            add(FormulaSymbol("cardioFactor", Symbol.CardioFactor))
            add(FormulaSymbol("c", Symbol.CardioDilution))
            add(FormulaSymbol("strengthForceFactor", Symbol.StrengthForceFactor))
        }
    }
    // Wrap the symbols into lines no wider than the formula line limit.
    val maxLineWidth = TextKit.FORMULA_LINE_MAX_GLYPHS
    val lines = mutableListOf<String>()
    var currentLine = ""
    // The first symbol on a line is written without the " · " separator. A symbol longer than the
    // limit still gets a line of its own and is never split.
    for (sym in symbols) {
        if (currentLine.isEmpty()) {
            currentLine = sym.id + "="
        } else {
            val proposed = currentLine + " · " + sym.id + "="
            // The separator counts toward the width. For example, "w_0=" (4) plus " · Δw=" (6)
            // gives 10 glyphs.
            if (proposed.length <= maxLineWidth) {
                currentLine = proposed
            } else {
                lines.add(currentLine)
                currentLine = sym.id + "="
            }
        }
    }
    // This flushes the last partial line. With no symbols it adds nothing, and lines stays empty.
    if (currentLine.isNotEmpty()) lines.add(currentLine)
    val formulaLines = kit.buildFormulaLines(
        lines = lines,
        symbols = symbols,
        expression = "w(t) = ...",
    )
    val cells = "formulaTokens"

    // A MediaBlock carries no spoken recital; expose the formula's recital via VisualReadout whose
    // only content is the recital.
    kit.datum {
        kit.Subheading("\u4e88\u6e2c\u5f0f")
        kit.MediaBlock(
            purpose = "\u4e88\u6e2c\u5f0f",
            cells = cells,
            recital = null,
            formulaLines = formulaLines,
        )
        kit.VisualReadout(
            purpose = "\u4e88\u6e2c\u5f0f (\u8aad\u307f\u4e0a\u3052\u7528)",
            recital = "w(t) = latest baseline + balance effect ${tauU()} h trend coefficient ... rho q t",
        )
        kit.Body("w(t) = w\u2080 + \u0394w\u00b7(1 \u2212 e^(\u2212t/\u03c4\u1d71)) + h\u00b7(slope/\u03c1)\u00b7t + q\u00b7t")
    }
}

/**
 * One symbol in the extrapolation formula: its notation [id] and an optional plain-language
 * synonym [plain].
 */
private data class FormulaSymbol(val id: String, val plain: Symbol? = null)

@Composable
private fun ClassConstants(kit: TextKit) {
    kit.Subheading("\u30af\u30e9\u30b9\u5b9a\u6570\uff08\u5168\u5229\u7528\u8005 / \u30af\u30e9\u30b9\u5185\u3067\u5171\u901a\uff09")

    /**
     * The value comes from ModelParameters rather than from a forecast result, so it is the same
     * for every user. It is shown with two decimals.
     */
    val qValue = ModelParameters.classConstantExtraEnergyPerDay
    kit.ValueRow(
        name = "q (\u30af\u30e9\u30b9\u5b9a\u6570)",
        value = f("%.2f", qValue),
    )
}

/** Explains the forecast's accuracy: the half-width of the equilibrium weight per recorded days. */
@Composable
private fun Accuracy(kit: TextKit, result: WeightForecast.Result) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("\u7cbe\u5ea6\u306b\u3064\u3044\u3066")
        // The 80.0 is only formatted into this text as "80%". It is not passed to
        // equilibriumHalfWidth, so changing it does not change the rows below.
        kit.Body(
            f(
                "\u8a18\u9332\u306e\u65e5\u6570\u3068\u3001\u53ce\u675f\u4f53\u91cd\u306e\u5e45\u306e\u95a2\u4fc2\u3067\u3059(\u3042\u306a\u305f\u306e\u8a18\u9332\u306e\u3070\u3089\u3064\u304d %.2f kg \u3067\u8a08\u7b97)\u3002\u3053\u306e \u00b1 \u306f\u3001\u53ce\u675f\u4f53\u91cd\u304c\u305d\u306e\u7bc4\u56f2\u306b\u5165\u308b\u78ba\u304b\u3089\u3057\u3055\u3092 %.0f%% \u3068\u307f\u306a\u3057\u305f\u3068\u304d\u306e\u5e45\u3067\u3059\u3002",
                result.fit.residualSD,
                80.0,
            )
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every row uses the same residualSD, coefficients and steps. Only the day count
            // differs between rows.
            for (days in listOf(14, 28, 60, 90)) {
                val halfWidth = WeightForecast.equilibriumHalfWidth(
                    days,
                    result.fit.residualSD,
                    result.coefficients,
                    result.steps,
                )
                // A duration whose half-width comes back null gets no row, so fewer than four rows
                // may appear.
                if (halfWidth != null) {
                    kit.ValueRow("$days \u65e5", f("\u00b1%.1f kg", halfWidth))
                }
            }
        }
        kit.Body("\u305f\u3060\u3057\u3053\u308c\u306f\u8a18\u9332\u306e\u3070\u3089\u3064\u304d\u306b\u3088\u308b\u5e45\u3060\u3051\u3067\u3059\u3002\u3053\u306e\u307b\u304b\u306b\u3001\u4f53\u91cd 1 kg \u3042\u305f\u308a\u306e\u30a8\u30cd\u30eb\u30ae\u30fc\u63db\u7b97\u306b \u00b122%\u3001\u6b69\u884c\u306e\u6d88\u8cbb\u306b \u00b110% \u307b\u3069\u306e\u4e0d\u78ba\u304b\u3055\u304c\u3042\u308a\u3001\u3053\u3061\u3089\u306f\u8a18\u9332\u3092\u5897\u3084\u3057\u3066\u3082\u6e1b\u308a\u307e\u305b\u3093\u300290 \u65e5\u3092\u8d85\u3048\u308b\u3068\u3001\u3053\u3061\u3089\u306e\u307b\u3046\u304c\u5927\u304d\u304f\u306a\u308a\u307e\u3059\u3002\n\n\u3055\u3089\u306b\u3001\u3053\u306e\u4e88\u6e2c\u306f\u300c\u3044\u307e\u306e\u98df\u4e8b\u306e\u91cf\u304c\u7d9a\u304f\u300d\u3053\u3068\u3092\u524d\u63d0\u306b\u3057\u3066\u3044\u307e\u3059\u3002\u9577\u3044\u671f\u9593\u306b\u306a\u308b\u307b\u3069\u3053\u306e\u524d\u63d0\u306f\u6210\u308a\u7acb\u305f\u306a\u304f\u306a\u308b\u305f\u3081\u3001\u8a08\u7b97\u306b\u306f\u76f4\u8fd1 90 \u65e5\u307e\u3067\u306e\u8a18\u9332\u3092\u4f7f\u3063\u3066\u3044\u307e\u3059\u3002")
    }
}
