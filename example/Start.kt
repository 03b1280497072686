// Radio Go's start in its host, Robolectric: `mvn -q -Pstart test-compile exec:exec`. It does the
// host's part (Host.kt), launches MainActivity as the launcher would, waits for the catalogue and
// prints what the screen shows.
package org.telnovio.radiogo.example

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telnovio.radiogo.Catalog
import org.telnovio.radiogo.MainActivity
import org.telnovio.radiogo.R

fun main() {
    // JUnit's runner is only the way into Robolectric's sandbox here.
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = Host.prepare()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.catalogue(app)
        val list = main.findViewById<RecyclerView>(R.id.list)
        // The Browse rows, drawn once the count has come in
        Host.until { Catalog.ready && Host.text(list).contains("stations") }

        println("Radio Go ${main.packageManager.getPackageInfo(main.packageName, 0).versionName}")
        println("Toolbar: ${main.findViewById<MaterialToolbar>(R.id.toolbar).title}")
        val tabs = main.findViewById<BottomNavigationView>(R.id.tabs)
        println("Tabs: " + (0 until tabs.menu.size()).joinToString(" | ") {
            tabs.menu.getItem(it).let { t -> if (t.isChecked) "[${t.title}]" else "${t.title}" }
        })
        println("Rows:")
        for (i in 0 until list.childCount) println("  " + Host.text(list.getChildAt(i)))
        println("Mini player: " + Host.text(main.findViewById(R.id.mini_player)))
    }

}
