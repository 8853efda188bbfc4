/*
 * Saves certificate bytes from the hosting activity's "CERT" extra to a location the user picks in
 * the system document picker, then closes the activity. Creating the preferences shows a blank
 * screen and launches the picker, and the registered callback writes the bytes and finishes the
 * activity.
 */
package net.ip12345.whalevpn.fragment

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import java.io.BufferedOutputStream
import net.ip12345.whalevpn.R

class SaveCertFragment : PreferenceFragmentCompat() {
    private val givenIntent: Intent get() = requireActivity().intent

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.blank_preference, rootKey)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/x-x509-ca-cert"
            putExtra(Intent.EXTRA_TITLE, givenIntent.getStringExtra("FILENAME"))
        }
        launcher.launch(intent)
    }

    /**
     * Registered as a property initializer so that it exists before the fragment is created, which
     * registerForActivityResult requires.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    val output =
                        BufferedOutputStream(
                            requireContext().contentResolver.openOutputStream(uri, "w")
                        )
                    // use closes the stream even if the write throws.
                    output.use {
                        output.write(givenIntent.getByteArrayExtra("CERT")!!)
                        output.flush()
                    }
                }
            }
            // Also reached on cancel or a missing URI, so the activity closes either way.
            requireActivity().finish()
        }
}
