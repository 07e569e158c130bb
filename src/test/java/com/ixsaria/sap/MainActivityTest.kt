package com.ixsaria.sap

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.*
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

// Android's geocoding service, which Robolectric leaves unanswered for SDK 35's lookup by name;
// it knows Paris alone.
@Implements(Geocoder::class)
class GeocoderService {
    @Implementation
    fun getFromLocationName(name: String, max: Int) =
        listOf(Address(null).apply { latitude = 48.85; longitude = 2.35 }).filter { name == "Paris" }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderService::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(LocationUpdatesService::class.java)
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    init {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val component = ComponentName(app, LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun launch(grant: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).apply {
        if (grant) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        setup()
        idle()
    }

    private fun MainActivity.mapFragment() = supportFragmentManager.fragments.first { it is SupportMapFragment }

    private fun MainActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (mapFragment() as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    // A tap a quarter of the way across and down the map: latitude 45, longitude -90.
    private fun MainActivity.tap() = mapFragment().view!!.run {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 4F, height / 4F, 0))
    }

    private fun MainActivity.shown() = "${latitudeValue.text} ${longitudeValue.text} ${map().markers.size}"

    private fun startAlarm(km: String) = launch().apply {
        get().run { tap(); distance.setText(km); shadowOf(app).clearStartedServices(); startAlarm.performClick() }
        idle()
    }

    private fun feed(latitude: Double) {
        locations.simulateLocation(Location("gps").apply { this.latitude = latitude; longitude = -90.0 })
        idle()
    }

    @Test
    fun launcherOpensScreenAndMapIsReadyOnceLocationIsGranted() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        assertEquals(MainActivity::class.java.name, launcher.className)
        val activity = launch(grant = false).get()
        assertTrue(activity.supportActionBar != null && activity.startAlarm.isEnabled && !activity.stopAlarm.isEnabled)
        assertFalse(activity.map().isMyLocationEnabled)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(activity.map().isMyLocationEnabled)
    }

    @Test
    fun searchSelectsFirstMatchAndNoMatchKeepsSelection() {
        val activity = launch().get()
        activity.tap()
        activity.searchView.setQuery("Nowhere", true)
        assertEquals("45.0 -90.0 1", activity.shown())
        activity.searchView.setQuery("Paris", true)
        assertEquals("48.85 2.35 1", activity.shown())
        assertEquals("Selected destination", activity.map().markers[0].title)
        assertEquals(6F, activity.map().camera!!.zoom)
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
        assertTrue(startAlarm("").get().startAlarm.isEnabled)
        assertNull(shadowOf(app).nextStartedService)
        val screen = startAlarm("5")
        assertTrue(!screen.get().startAlarm.isEnabled && screen.get().stopAlarm.isEnabled)
        assertNotNull(shadowOf(app).nextStartedService)
        screen.pause().stop().destroy()
        assertEquals(listOf(service), locations.getLocationUpdateListeners("gps"))
        assertFalse(launch().get().startAlarm.isEnabled)
    }

    @Test
    fun toastsDistanceAndFarLocationSetsOffNothing() {
        startAlarm("5")
        feed(45.18)
        assertEquals("Distance to selected position: 20.02", ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun locationWithinDistanceSetsOffAlarm() {
        startAlarm("5")
        feed(45.018)
        assertEquals(1, notifications.size)
    }

    @Test
    fun stopEndsUpdatesAndService() {
        val activity = startAlarm("5").get()
        activity.stopAlarm.performClick()
        assertTrue(locations.getLocationUpdateListeners("gps").isEmpty() && shadowOf(service).isStoppedBySelf)
        assertTrue(activity.startAlarm.isEnabled && !activity.stopAlarm.isEnabled)
    }
}
