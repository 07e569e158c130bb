// Stand-in for Kotlin Android Extensions' synthetic views: a property per view, by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.widget.*
import com.ixsaria.sap.R

/**
 * Finds the view anew on every access, whereas Kotlin's synthetic properties cache it.
 */
val Activity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.searchView get() = findViewById<SearchView>(R.id.searchView)!!
val Activity.latitudeValue get() = findViewById<TextView>(R.id.latitudeValue)!!
val Activity.longitudeValue get() = findViewById<TextView>(R.id.longitudeValue)!!
val Activity.distance get() = findViewById<EditText>(R.id.distance)!!
val Activity.startAlarm get() = findViewById<Button>(R.id.startAlarm)!!
val Activity.stopAlarm get() = findViewById<Button>(R.id.stopAlarm)!!
