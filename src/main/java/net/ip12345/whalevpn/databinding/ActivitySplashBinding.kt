// Written by hand in place of generated view binding for res/layout/activity_splash.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import net.ip12345.whalevpn.R

/**
 * Splash screen binding holding only the root FrameLayout and the logoImage view.
 */
class ActivitySplashBinding private constructor(
    val root: FrameLayout,
    val logoImage: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            // The splash layout's top element must be a FrameLayout, and logoImage must exist or
            // the !! lookup throws.
            val root = inflater.inflate(R.layout.activity_splash, null, false) as FrameLayout
            return ActivitySplashBinding(
                root,
                root.findViewById<ImageView>(R.id.logoImage)!!
            )
        }
    }
}
