/*
 * Hosts one fragment chosen by the integer extra TYPE: 0 opens ProfilesFragment, 1 opens
 * AppsFragment and 2 opens SaveCertFragment, with a title set for the first two, and any other
 * value throws NotImplementedError naming the intent.
 */
package net.ip12345.whalevpn.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityBlankBinding
import net.ip12345.whalevpn.fragment.AppsFragment
import net.ip12345.whalevpn.fragment.ProfilesFragment
import net.ip12345.whalevpn.fragment.SaveCertFragment

class BlankActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No extras at all throws here, and a missing TYPE reads as 0 and opens profiles.
        val fragment: Fragment = intent.extras!!.run {
            when (getInt("TYPE")) {
                0 -> {
                    title = "Profiles"
                    ProfilesFragment()
                }

                1 -> {
                    title = "Allowed Apps"
                    AppsFragment()
                }

                // Keeps the default title; the fragment reads this activity's launching intent.
                2 -> SaveCertFragment()

                else -> {
                    throw NotImplementedError(intent.toString())
                }
            }
        }
        ActivityBlankBinding.inflate(layoutInflater).apply {
            root.fitsSystemWindows = true
            setContentView(root)
            // Runs on every onCreate, including recreation, so a fresh fragment replaces whatever
            // was restored in the container.
            supportFragmentManager.beginTransaction().replace(R.id.blank, fragment)
                .commit()
        }
    }
}
