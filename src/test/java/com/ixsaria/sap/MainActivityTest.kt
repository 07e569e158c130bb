/*
 * Robolectric tests drive MainActivity through its map, search box, distance field and two alarm
 * buttons, and check what the screen shows and how LocationUpdatesService reacts. Each test builds
 * one service instance and registers it as the binding target, so the screen and the test share
 * it. A shadowed Geocoder answers searches, and simulated GPS fixes go to whichever listener the
 * service registered. Helpers call idle() after each action because map callbacks and UI results
 * are posted to the main looper.
 */
package com.ixsaria.sap

import android.Manifest.permission.*
import android.app.NotificationManager
import android.content.*
import android.location.*
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import com.google.android.gms.maps.*
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

// Android's geocoder, which Robolectric leaves unanswered on SDK 35; it knows Paris alone.
@Implements(Geocoder::class)
class GeocoderService {
    /**
     * Every name other than "Paris" gets an empty list through the filter, and "offline" throws
     * IOException, so both failure paths of a search can be tested.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int) = if (name == "offline") throw java.io.IOException() else
        listOf(Address(null).apply { latitude = 48.85; longitude = 2.35 }).filter { name == "Paris" }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderService::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(LocationUpdatesService::class.java)
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    init {
        // Work scheduled on Schedulers.io() runs on the calling thread, so geocoder results are in
        // place once the main looper idles.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Binding to LocationUpdatesService now hands out this instance's binder, so assertions on
        // service and its listeners see what the screen did.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun launch(grant: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).apply {
        // Permissions are granted before setup() runs create, start and resume, so the screen
        // finds them already granted.
        if (grant) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        setup()
        idle()
    }

    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragment_container) as SupportMapFragment

    private fun MainActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        // The callback is posted to the main looper, so map stays null until idle() runs it.
        fragment().getMapAsync { map = it }
        idle()
        return map!!
    }

    // A quarter of the way across and down the map: latitude 45, longitude -90.
    private fun MainActivity.tap() = fragment().view!!.run {
        // An ACTION_UP alone is enough, because the map view reacts only to that action.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 4F, height / 4F, 0))
    }

    private fun MainActivity.shown() = "${latitudeValue.text} ${longitudeValue.text} ${map().markers.size}"

    private fun MainActivity.buttons() = "${startAlarm.isEnabled} ${stopAlarm.isEnabled}"

    private fun startAlarm(km: String) = launch().apply {
        get().run { tap(); distance.setText(km); shadowOf(app).clearStartedServices(); startAlarm.performClick() }
        idle()
    }

    private fun notificationsAt(latitude: Double): Int {
        // The longitude matches the tapped destination, so only latitude sets the distance. 45.18
        // lies 20.02 km away, beyond 5 km, and 45.018 lies about 2 km away, within it.
        locations.simulateLocation(Location("gps").apply { this.latitude = latitude; longitude = -90.0 })
        idle()
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size
    }

    @Test
    fun opensScreenAndMapIsReadyOnceLocationIsGranted() {
        val activity = launch(grant = false).get()
        assertNotNull(activity.supportActionBar)
        assertEquals("true false", activity.buttons())
        assertFalse(activity.map().isMyLocationEnabled)
        activity.searchView.setQuery("Paris", true)
        val asked = shadowOf(activity).lastRequestedPermission
        // Zero is PERMISSION_GRANTED, and there is one result for each requested permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(activity.map().isMyLocationEnabled)
        assertEquals("48.85 2.35 1", activity.shown())
        // A recreated screen must reuse its map fragment rather than add a second one.
        assertEquals(1, launch().recreate().get().supportFragmentManager.fragments.count { it is SupportMapFragment })
    }

    @Test
    fun searchSelectsFirstMatchAndNoMatchKeepsSelection() {
        val activity = launch().get()
        activity.tap()
        activity.searchView.setQuery("Nowhere", true)
        activity.searchView.setQuery("offline", true)
        assertEquals("45.0 -90.0 1", activity.shown())
        activity.searchView.setQuery("Paris", true)
        assertEquals("48.85 2.35 1", activity.shown())
        assertEquals("Selected destination 6.0", activity.map().run { "${markers[0].title} ${camera!!.zoom}" })
    }

    @Test
    fun tapOnMapLeavesOneMarkerThere() {
        val activity = launch().get()
        activity.tap()
        activity.tap()
        assertEquals("45.0 -90.0 1", activity.shown())
    }

    @Test
    fun remembersDestinationAndDistanceOnNextStart() {
        launch().apply { get().tap(); get().distance.setText("7") }.pause().stop().destroy()
        val activity = launch().get()
        assertEquals("45.0 -90.0 1 7", "${activity.shown()} ${activity.distance.text}")
    }

    @Test
    fun startFollowsLocationAfterScreenUnbindsButNotWithoutDistance() {
        // With an empty distance field, start stays enabled and stop stays disabled, so no alarm
        // has begun.
        assertEquals("true false", startAlarm("").get().buttons())
        val screen = startAlarm("5")
        assertEquals("false true", screen.get().buttons())
        assertNotNull(shadowOf(app).nextStartedService)
        screen.pause().stop().destroy()
        // The service that the click started is still the only GPS listener after the screen is
        // gone.
        assertEquals(listOf(service), locations.getLocationUpdateListeners("gps"))
        assertEquals("false true", launch().get().buttons())
    }

    @Test
    fun toastsDistanceAndFarLocationSetsOffNothing() {
        startAlarm("5")
        assertEquals(0, notificationsAt(45.18))
        assertEquals("Distance to selected position: 20.02", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationWithinDistanceSetsOffAlarm() {
        startAlarm("5")
        assertEquals(1, notificationsAt(45.018))
    }

    @Test
    fun stopEndsUpdatesAndService() {
        val activity = startAlarm("5").get()
        activity.stopAlarm.performClick()
        assertTrue(locations.getLocationUpdateListeners("gps").isEmpty() && shadowOf(service).isStoppedBySelf)
        assertEquals("true false", activity.buttons())
    }
}
