// Written by hand in place of generated view binding for res/layout/dialog_update_download.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Views of the update download dialog: a status line, a ProgressBar, a progress text and a cancel
 * button.
 */
class DialogUpdateDownloadBinding private constructor(
    val root: LinearLayout,
    val dialogStatus: TextView,
    val downloadProgress: ProgressBar,
    val progressText: TextView,
    val cancelButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogUpdateDownloadBinding {
            // Casts the dialog layout's root to LinearLayout; that root is what a dialog sets as
            // its content view.
            val root = inflater.inflate(R.layout.dialog_update_download, null, false) as LinearLayout
            // All four child views are required by !!, so the layout cannot drop any of them
            // without inflate failing.
            return DialogUpdateDownloadBinding(
                root,
                root.findViewById<TextView>(R.id.dialogStatus)!!,
                root.findViewById<ProgressBar>(R.id.downloadProgress)!!,
                root.findViewById<TextView>(R.id.progressText)!!,
                root.findViewById<Button>(R.id.cancelButton)!!
            )
        }
    }
}
