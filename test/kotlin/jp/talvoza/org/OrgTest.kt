package jp.talvoza.org

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class OrgTest {
    private val parser = OrgSubsetParser()
    private val writer = OrgSubsetWriter()

    @Test
    fun `parse reads every node kind and survives a write and re-parse`() {
        val text = """
            #+TITLE: Lab notes

            * Plan :work:urgent:
            SCHEDULED: <2024-05-01 Wed>
              :PROPERTIES:
              :ID: p1
              not a property
              :OWNER: ana
              :END:
            Body line one
            Body line two
            ** Results
            | trial | yield |
            |-------+-------|
            | A | 0.62 |
            DEADLINE: <2024-06-30>
            * Second
        """.trimIndent() + "\n"
        val doc = parser.parse(text)
        assertEquals(listOf("#+TITLE: Lab notes", ""), doc.headerLines)
        val plan = doc.nodes[0] as OrgHeading
        assertEquals(Triple(1, "Plan", listOf("work", "urgent")), Triple(plan.level, plan.title, plan.tags))
        assertEquals(
            listOf(
                OrgPlanning(PlanningKind.SCHEDULED, "2024-05-01"),
                OrgPropertyDrawer(mapOf("ID" to "p1", "OWNER" to "ana")),
                OrgParagraph(listOf("Body line one", "Body line two")),
                OrgHeading(
                    2, "Results",
                    children = listOf(
                        OrgTable(listOf(listOf("trial", "yield"), listOf("A", "0.62"))),
                        OrgPlanning(PlanningKind.DEADLINE, "2024-06-30"),
                    ),
                ),
            ),
            plan.children,
        )
        assertEquals("Second", (doc.nodes[1] as OrgHeading).title)
        assertEquals(2, doc.nodes.size)

        assertEquals(doc, parser.parse(writer.write(doc)))
    }

    @Test
    fun `heading nesting follows star counts and leading blank lines are dropped`() {
        val doc = parser.parse("\n\n* A\n*** deep\n** mid\ntext\n* B")
        assertEquals(emptyList(), doc.headerLines)
        val a = doc.nodes[0] as OrgHeading
        assertEquals(listOf("deep", "mid"), a.children.map { (it as OrgHeading).title })
        assertEquals(listOf<OrgNode>(OrgParagraph(listOf("text"))), (a.children[1] as OrgHeading).children)
        assertEquals(OrgHeading(1, "B"), doc.nodes[1])
        assertEquals("\n", writer.write(OrgDocument(emptyList(), emptyList())))
    }
}
