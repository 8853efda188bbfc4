// Written by hand in place of generated view binding for res/layout/activity_blank.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import net.ip12345.whalevpn.R

class ActivityBlankBinding private constructor(
    val root: FrameLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityBlankBinding {
            val root = inflater.inflate(R.layout.activity_blank, null, false) as FrameLayout
            return ActivityBlankBinding(
                root
            )
        }
    }
}
