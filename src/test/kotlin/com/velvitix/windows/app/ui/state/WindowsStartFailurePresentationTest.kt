/*
 * Maps each start error code to its help text and two flags.
 */
package com.velvitix.windows.app.ui.state

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsStartFailurePresentationTest {
    @Test
    fun `each start error code gets its help text and actions`() {
        // Occlusion and minimised windows get both flags. FRAME_TIMEOUT gets only the second, a
        // model-load failure gets neither, and a null code falls back to generic help.
        assertEquals(WindowsStartFailurePresentation(WindowsUiText.startOcclusionHelp, true, true), startFailurePresentation("WINDOW_OCCLUDED"))
        assertEquals(WindowsStartFailurePresentation(WindowsUiText.startMinimizedHelp, true, true), startFailurePresentation("WINDOW_MINIMIZED"))
        assertEquals(WindowsStartFailurePresentation(WindowsUiText.startFailureHelp, false, true), startFailurePresentation("FRAME_TIMEOUT"))
        assertEquals(WindowsStartFailurePresentation(WindowsUiText.startRepairHelp, false, false), startFailurePresentation("MODEL_LOAD_FAILED"))
        assertEquals(WindowsStartFailurePresentation(WindowsUiText.startGenericHelp, false, false), startFailurePresentation(null))
    }
}
