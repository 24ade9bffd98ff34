/*
 * Records where a detector model came from: bundled, user-selected, or a test fixture.
 */
package com.velvitix.recognition.windows.detection

enum class DetectorModelSource {
    BUNDLED,
    USER_SELECTED,
    TEST_FIXTURE,
}
