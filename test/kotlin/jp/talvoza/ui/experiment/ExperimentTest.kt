package jp.talvoza.ui.experiment

import jp.talvoza.ui.chart.UiChartKind
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExperimentTest {
    /** One-row sheet; returns what the screen shows under cell [column] of row 0. */
    private fun show(vararg cells: String, column: Int = 0): String = FormulaSheet(listOf(cells.toList())).display(0, column)

    @Test
    fun `a formula typed into the default table shows its value as the screen reads it`() {
        val vm = ExperimentTableViewModel()
        vm.updateCell("r1", "trial", "=SUM(B1:B2)")
        assertEquals("43.5", vm.formulaSheet().display(0, 0))
        // Strings inside a range are skipped (trial column holds text).
        vm.updateCell(vm.addRow(), "trial", "=SUM(A2:C2)")
        assertEquals("23.21", vm.formulaSheet().display(2, 0))
    }

    @Test
    fun `arithmetic follows precedence and associativity`() {
        assertEquals("7", show("=1+2*3"))
        assertEquals("9", show("=(1+2)*3"))
        assertEquals("-4", show("=1-2-3"))
        assertEquals("-6", show("=-2*3"))
        assertEquals("2.5", show("=10/2/2"))
        assertEquals("5", show("4", "=a1+1", column = 1))
    }

    @Test
    fun `each error code is produced by its fault`() {
        assertEquals("#ERROR!", show("=1+"))
        assertEquals("#ERROR!", show("=(1"))
        assertEquals("#ERROR!", show("=1)"))
        assertEquals("#ERROR!", show("=1 $ 2"))
        assertEquals("#ERROR!", show("=A1:B1"))
        assertEquals("#REF!", show("=Z9"))
        assertEquals("#REF!", show("1", "=SUM(A1:A3)", column = 1))
        assertEquals("#REF!", show("=SUM(A1:Z10000)"))
        assertEquals("#REF!", show("x", "=A1+1", column = 1))
        assertEquals("#DIV0!", show("=1/0"))
        assertEquals("#DIV0!", show("", "=AVG(A1:A1)", column = 1))
        assertEquals("#NAME!", show("=FOO(1)"))
        assertEquals("#CYCLE!", show("=B1", "=A1"))
        assertEquals("#CYCLE!", show("=A1"))
        // An error in an argument wins over the function result.
        assertEquals("#DIV0!", show("=SUM(1, 1/0)"))
    }

    @Test
    fun `numeric column follows formulas and drops non-numbers, mean averages it`() {
        val vm = ExperimentTableViewModel()
        assertEquals(0.665, vm.mean("yield")!!, 1e-9)
        val id = vm.addRow()
        vm.updateCell(id, "yield", "=C1+C2")
        vm.updateCell("r2", "temp", "n/a")
        assertEquals(listOf(0.62, 0.71, 1.33), vm.numericColumn("yield").map { Math.round(it * 100) / 100.0 })
        assertEquals(listOf(21.0), vm.numericColumn("temp"))
        assertNull(vm.mean("trial"))
        assertNull(vm.mean("no-such-column"))
    }

    @Test
    fun `syntax checker accepts balanced code and reports the first fault`() {
        for (ok in listOf("", "  ", """(avg (column "yield"))""", "(demos sine-wave)", """(f ")" "a\"b")""")) {
            assertNull(GuiLispSyntaxChecker.check(ok), ok)
        }
        assertNull(GuiLispSyntaxChecker.check(assertNotNull(GuiLispDemos.expand("(demos heart)"))))
        assertEquals("missing ')' (1 unclosed)", GuiLispSyntaxChecker.check("(demos heart"))
        assertEquals("unexpected ')' at 4", GuiLispSyntaxChecker.check("(a))("))
        assertEquals("unterminated string", GuiLispSyntaxChecker.check("""(column "yield)"""))
    }

    @Test
    fun `a demo expands to its chart expression and chart spec`() {
        assertEquals("""(scatter-chart (demos-series "heart" 64))""", GuiLispDemos.expand(" (demos heart) "))
        assertEquals("""(line-chart (demos-series "sine-wave" 64))""", GuiLispDemos.expand("(demos sine-wave)"))
        assertNull(GuiLispDemos.expand("(demos nope)"))
        assertNull(GuiLispDemos.expand("(avg 1)"))

        val heart = assertNotNull(GuiLispDemos.chartSpec("heart"))
        assertEquals(UiChartKind.SCATTER, heart.kind)
        assertEquals("x", heart.xLabel)
        assertEquals(64, heart.series.single().points.size)
        val sine = assertNotNull(GuiLispDemos.chartSpec("sine-wave", samples = 5))
        assertEquals(UiChartKind.LINE, sine.kind)
        val points = sine.series.single().points
        assertEquals(listOf(0.0, Math.PI, 2 * Math.PI, 3 * Math.PI, 4 * Math.PI), points.map { it.x })
        assertTrue(points.all { kotlin.math.abs(it.y) < 1e-9 })
        assertNull(GuiLispDemos.chartSpec("nope"))
    }

    @Test
    fun `autocomplete suggests symbols for the trailing token`() {
        assertEquals(listOf("list", "line-chart"), GuiLispAutocomplete.suggestions("(li"))
        assertEquals(listOf("sine-wave"), GuiLispAutocomplete.suggestions("(demos si"))
        assertEquals(emptyList(), GuiLispAutocomplete.suggestions("(l"))
        assertEquals(emptyList(), GuiLispAutocomplete.suggestions("(max"))
        assertEquals(emptyList(), GuiLispAutocomplete.suggestions("   "))
    }
}
