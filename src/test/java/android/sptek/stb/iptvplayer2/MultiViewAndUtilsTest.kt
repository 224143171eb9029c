/*
 * Checks that a MultiView built on a launched activity inflates a SurfaceView for its video and
 * keeps that activity as mainControl. Also checks, at hdpi density (1.5), the app's dp-to-pixel
 * conversion and its reported version name.
 */
package android.sptek.stb.iptvplayer2

import android.sptek.stb.iptvplayer2.util.Utils
import android.view.SurfaceView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MultiViewAndUtilsTest {
    @Test
    fun multiViewInflatesItsLayoutAndTakesTheActivityAsItsControl() {
        val activity = Remote.launch()
        // Built directly with a fresh MultiViewModel, outside any fragment.
        val view = MultiView(activity, MultiViewModel())
        assertTrue(view.findViewById<View>(R.id.main_multiview_video_view) is SurfaceView)
        assertSame(activity, view.mainControl)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpConvertAtTheDisplayDensityAndTheVersionIsTheManifests() {
        val activity = Remote.launch()
        // At density 1.5, 10 dp gives 15 px, while 1 dp gives 1.5, which comes back as 1.
        assertEquals(15, Utils.getDpToPixel(activity, 10))
        assertEquals(1, Utils.getDpToPixel(activity, 1))
        assertEquals("1.0.6", Utils.getAppVersionName(activity))
    }
}
