// Written by hand in place of generated view binding for res/layout/dialog_error.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Error dialog views: a title, a message and a single button, kept together so a dialog can set
 * texts and a click handler.
 */
class DialogErrorBinding private constructor(
    val root: LinearLayout,
    val dialogTitle: TextView,
    val dialogMessage: TextView,
    val dialogButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogErrorBinding {
            // Inflated with no parent, so the caller attaches root itself; the top element must be
            // a LinearLayout.
            val root = inflater.inflate(R.layout.dialog_error, null, false) as LinearLayout
            // Missing ids throw via !!.
            return DialogErrorBinding(
                root,
                root.findViewById<TextView>(R.id.dialogTitle)!!,
                root.findViewById<TextView>(R.id.dialogMessage)!!,
                root.findViewById<Button>(R.id.dialogButton)!!
            )
        }
    }
}
