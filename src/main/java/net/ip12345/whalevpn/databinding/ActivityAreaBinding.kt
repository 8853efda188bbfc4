// Written by hand in place of generated view binding for res/layout/activity_area.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Views for the area screen: two tab TextViews and one ExpandableListView, with the back control
 * typed only as View.
 */
class ActivityAreaBinding private constructor(
    val root: LinearLayout,
    val btnBack: View,
    val tabDynamic: TextView,
    val tabStatic: TextView,
    val expandableListView: ExpandableListView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAreaBinding {
            // Casts the inflated top element to LinearLayout, so the layout file must keep that
            // root type.
            val root = inflater.inflate(R.layout.activity_area, null, false) as LinearLayout
            // Renaming or removing any of these ids in activity_area makes inflate throw at once.
            return ActivityAreaBinding(
                root,
                root.findViewById<View>(R.id.btnBack)!!,
                root.findViewById<TextView>(R.id.tabDynamic)!!,
                root.findViewById<TextView>(R.id.tabStatic)!!,
                root.findViewById<ExpandableListView>(R.id.expandableListView)!!
            )
        }
    }
}
