/*
 * Tests for the presentation, onboarding, distribution and config screens. Most tests drive a view
 * model directly, and one renders PresentationBuilderScreen in Compose to click the slide list.
 * The distribution test swaps the real runtime for a fake one whose MutableStateFlow lets the test
 * push snapshots, and it counts how many times startDistribution is called. The config test uses
 * the desktop runtime, so an update goes through the view model into the runtime configuration and
 * its snapshot, and a new runtime reads the value back from disk.
 */
package jp.talvoza.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import jp.talvoza.app.desktop.runtime.DesktopDistributionRuntime
import jp.talvoza.presentation.model.SlidePlacement
import jp.talvoza.ui.component.UiWaterline
import jp.talvoza.ui.config.ConfigViewModel
import jp.talvoza.ui.distribution.DistributionViewModel
import jp.talvoza.ui.onboarding.OnboardingViewModel
import jp.talvoza.ui.presentation.PresentationBuilderScreen
import jp.talvoza.ui.presentation.PresentationViewModel
import jp.talvoza.ui.runtime.DistributionRuntime
import jp.talvoza.ui.runtime.DistributionSnapshot
import jp.talvoza.ui.runtime.UiPeerSync
import jp.talvoza.ui.runtime.UnavailableDistributionRuntime
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test

class ScreensTest {
    @Test
    fun `presentation adds a slide, saves notes and exports titles and escaped notes`() {
        val vm = PresentationViewModel()
        vm.addSlide("Method")
        // The default presentation holds s1 Welcome and s2 Results, so the added slide gets s3 and
        // is selected.
        assertEquals("s3", vm.selectedSlideId)
        vm.updateNotes("s3", "mix <A> & B")
        val html = vm.exportHtml()
        // Every slide title appears in the export, and notes are HTML-escaped.
        listOf("Welcome", "Results", "Method", "mix &lt;A&gt; &amp; B").forEach { assertTrue(it in html, it) }

        vm.removeSlide("s3")
        // Removing the selected slide moves the selection to s1.
        assertEquals("s1", vm.selectedSlideId)

        // s1 has one item, starting at FULL. One cycle moves it to LEFT_HALF, and four more bring
        // it back to FULL, so the cycle has five placements.
        vm.cyclePlacement("s1")
        assertEquals(listOf(SlidePlacement.LEFT_HALF), vm.selectedSlide()!!.items.map { it.placement })
        assertTrue("item item-left" in vm.exportHtml())
        repeat(4) { vm.cyclePlacement("s1") }
        assertEquals(listOf(SlidePlacement.FULL), vm.selectedSlide()!!.items.map { it.placement })
        // Each item of s2 moves one step: LEFT_HALF becomes RIGHT_HALF and RIGHT_HALF becomes
        // TOP_HALF.
        vm.cyclePlacement("s2")
        assertEquals(listOf(SlidePlacement.RIGHT_HALF, SlidePlacement.TOP_HALF),
            vm.presentation.slides.first { it.id == "s2" }.items.map { it.placement })

        vm.removeSlide("s1")
        vm.addSlide("Next")
        // Only s2 is left, yet the new slide is s3, so new ids are not taken from the slide count.
        assertEquals(listOf("s2", "s3"), vm.presentation.slides.map { it.id })
    }

    /**
     * Clicking a title in the list selects that slide. The editor's placement label then lists
     * that slide's items.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `clicking a slide in the presentation list opens it in the editor`() = runComposeUiTest {
        val vm = PresentationViewModel()
        setContent { PresentationBuilderScreen(vm) }
        onNodeWithText("Results").performClick()
        onNodeWithText("cycle placement: LEFT_HALF, RIGHT_HALF").assertExists()
        onNodeWithText("Welcome").performClick()
        onNodeWithText("cycle placement: FULL").assertExists()
        assertEquals("s1", vm.selectedSlideId)
    }

    @Test
    fun `onboarding steps stay in bounds and complete with a workspace and a first capture`() {
        val vm = OnboardingViewModel()
        // Back at step 0 stays at 0, and four calls to next stop at 2, the last step.
        vm.back()
        assertEquals(0, vm.step)
        repeat(4) { vm.next() }
        assertEquals(2, vm.step)
        vm.back()
        assertEquals(1, vm.step)

        // A first capture alone is not enough; allComplete also needs a joined room.
        vm.firstCaptureDone = true
        assertFalse(vm.allComplete())
        vm.joinRoom("ws-remote")
        assertTrue(vm.allComplete())
        assertTrue(vm.isStepComplete(1))
    }

    /**
     * Records calls instead of distributing anything. start and stop do nothing.
     */
    private class FakeRuntime(initial: DistributionSnapshot) : DistributionRuntime {
        override val snapshot = MutableStateFlow(initial)
        var distributions = 0
        override suspend fun start() {}
        override fun startDistribution() { distributions++ }
        override fun stop() {}
    }

    @Test
    fun `distribution overview follows snapshots and lists peers below usable`() = runBlocking {
        val peers = listOf(
            UiPeerSync("p-preview", true, 0.1, UiWaterline.PREVIEW),
            UiPeerSync("p-base", true, 0.3, UiWaterline.BASE),
            UiPeerSync("p-usable", true, 0.7, UiWaterline.USABLE),
            UiPeerSync("p-full", true, 1.0, UiWaterline.FULL),
        )
        val runtime = FakeRuntime(DistributionSnapshot(selfPeerId = "me"))
        val vm = DistributionViewModel(runtime)
        assertEquals("me", vm.overview.selfPeerId)
        assertEquals(0.0, vm.overview.averageRatio())

        // With the Unconfined dispatcher, observe starts collecting at once, and yield lets it
        // take the new snapshot before the asserts run.
        val job = launch(Dispatchers.Unconfined) { vm.observe() }
        runtime.snapshot.value = DistributionSnapshot(selfPeerId = "me", peers = peers)
        yield()
        // Only the PREVIEW and BASE peers are below USABLE, and they keep the snapshot order.
        assertEquals(listOf("p-preview", "p-base"), vm.overview.belowUsable().map { it.peerName })
        // The average ratio is (0.1 + 0.3 + 0.7 + 1.0) / 4 = 0.525.
        assertEquals(0.525, vm.overview.averageRatio(), 1e-9)
        job.cancel()
        vm.startDistribution()
        assertEquals(1, runtime.distributions)

        // The unavailable runtime gives an overview with no peers.
        assertTrue(DistributionViewModel(UnavailableDistributionRuntime).overview.peers.isEmpty())
    }

    @Test
    fun `config update through the view model reaches the runtime, its snapshot and the stored file`() {
        val runtime = DesktopDistributionRuntime(selfPeerId = "test")
        val vm = ConfigViewModel(runtime)
        // 100 is above the allowed maximum, so it is clamped to 32 in both the runtime and the
        // snapshot field.
        vm.update("max_direct_peers", 100.0)
        assertEquals(32, runtime.configuration.maxDirectPeers)
        val snapshot = vm.state.value
        assertEquals(32.0, snapshot.fields.single { it.key == "max_direct_peers" }.value)
        assertTrue(snapshot.lastSavedAtMs > 0)
        assertTrue(snapshot.configDir.endsWith("test-config"), snapshot.configDir)

        // A second runtime reads 3 back from storage, so each update is written through to the
        // file.
        vm.update("max_direct_peers", 3.0)
        assertEquals(3, DesktopDistributionRuntime(selfPeerId = "fresh").reloadConfig().maxDirectPeers)
    }
}
