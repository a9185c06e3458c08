package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout

// Static wrappers around platform calls that need a newer API level.
object `Timestamp$$ExternalSyntheticApiModelOutline0` {

    /**
     * ResourcesLoader exists only from API 30; each wrapper here keeps a newer platform reference
     * out of its caller.
     */
    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        // Returns null when the view has no autofill id; requires API 26.
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(layout: AppBarLayout, z: Boolean) {
        layout.setKeyboardNavigationCluster(z)
    }

    @JvmStatic
    fun m(bar: BottomAppBar, i: Int) {
        // Outline shadow colors take effect from API 28 and are ignored by earlier renderers.
        bar.setOutlineAmbientShadowColor(i)
    }

    @JvmStatic
    fun m(view: NavigationBarItemView, z: Boolean) {
        view.setDefaultFocusHighlightEnabled(z)
    }

    @JvmStatic
    fun m(bar: SearchBar, f: Float, f1: Float, f2: Float, f3: Float) {
        // Handwriting bounds offsets exist only from API 34, so callers must check the SDK level
        // before calling this.
        bar.setHandwritingBoundsOffsets(f, f1, f2, f3)
    }

    @JvmStatic
    fun m(bar: SearchBar, runnable: Runnable?) {
        // A null runnable is passed through unchanged to the platform setter; this is also an API
        // 34 call.
        bar.setHandwritingDelegatorCallback(runnable)
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i)
    }

    @JvmStatic
    fun `m$1`(bar: BottomAppBar, i: Int) {
        bar.setOutlineSpotShadowColor(i)
    }

    @JvmStatic
    fun `m$1`(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillVirtualStructure(structure, i)
    }
}
