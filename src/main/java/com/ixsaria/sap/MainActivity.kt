/*
 * Lets the user pick a destination, either by geocoding a search query or by tapping the map, and
 * shows its latitude and longitude. The chosen position and the distance field are saved through
 * Utils in onPause and restored in onResume when empty. Between onStart and onStop the activity is
 * bound to LocationUpdatesService, and the start and stop buttons forward the destination and
 * distance to it. While resumed, a local broadcast receiver takes each reported Location and
 * toasts its distance to the destination. The enabled state of the buttons follows the
 * "requesting_locaction_updates" preference.
 */
package com.ixsaria.sap

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), OnMapReadyCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Assigned only in onMapReady, which runs only after location permission is granted, so other
    // code checks isInitialized before using it.
    private lateinit var mMap: GoogleMap
    // Shared by the search box, map taps, the pause/resume persistence and the receiver; null
    // until a destination is chosen or restored.
    var selectedPosition: LatLng? = null
    // Null until onServiceConnected and again after a disconnect; the buttons call it with ?. so a
    // click before connection does nothing.
    var mService: LocationUpdatesService? = null
    private var mBound = false
    private lateinit var myReceiver: MyReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myReceiver = MyReceiver()
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        setUpSearchView()

        val mapFragment = SupportMapFragment.newInstance()
        val ft = this.supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_container, mapFragment)
        ft.commit()

        // If permission is refused, getMapAsync is never called and the map stays blank with mMap
        // uninitialized.
        RxPermissions(this)
            .request(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .subscribe { granted ->
                if (granted) {
                    mapFragment.getMapAsync(this)
                }
            }
    }

    private fun setUpSearchView() {
        val geocoder = Geocoder(this)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // At most one match is requested. If nothing is found or the lookup fails, the map
                // and the selection stay unchanged.
                val adresses = try { geocoder.getFromLocationName(query, 1) } catch (e: java.io.IOException) { null }
                adresses?.firstOrNull()?.let {
                    // Removes the previous destination marker so only one is shown.
                    if (::mMap.isInitialized) mMap.clear()
                    selectedPosition = LatLng(
                        it.latitude, it.longitude
                    )
                    setUpLatLongValues()
                    // Before the map is ready, onMapReady adds the marker.
                    if (!::mMap.isInitialized) return@let
                    mMap.addMarker(MarkerOptions().position(selectedPosition!!).title("Selected destination"))
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, 6.0F))
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean = true
        })
    }


    // Lint cannot see that this callback is only requested after the location permission was
    // granted in onCreate.
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        // Shows a destination chosen by search or restored in onResume before the map was ready.
        selectedPosition?.let { mMap.addMarker(MarkerOptions().position(it)) }

        // A tap replaces the old marker and selection with the tapped point.
        mMap.setOnMapClickListener {
            mMap.clear()
            mMap.addMarker(MarkerOptions().position(it))
            selectedPosition = LatLng(it.latitude, it.longitude)
            setUpLatLongValues()
        }
        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true
    }

    // Does nothing and returns null when no destination is set, so the text views keep their old
    // values.
    private fun setUpLatLongValues() = selectedPosition?.apply {
        latitudeValue.text = latitude.toString()
        longitudeValue.text = longitude.toString()
    }

    override fun onStart() {
        super.onStart()

        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this);
        // Buttons start from the stored request flag; later changes arrive through
        // onSharedPreferenceChanged.
        setButtonsState(Utils.requestingLocationUpdates(this))

        // Permission is asked again at click time; if it is refused, the distance is empty or no
        // destination is set, the click is silently ignored.
        startAlarm.setOnClickListener {
            RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted && distance.text.isNotEmpty() && selectedPosition != null) {
                        mService?.requestLocationUpdates(
                            selectedPosition!!,
                            Integer.valueOf(distance.text.toString())
                        )
                    }
                }
        }

        stopAlarm.setOnClickListener {
            mService?.removeLocationUpdates()
        }

        // BIND_AUTO_CREATE creates the service if needed; the result tells onStop whether there is
        // a binding to undo.
        mBound = bindService(
            Intent(this, LocationUpdatesService::class.java), mServiceConnection,
            Context.BIND_AUTO_CREATE
        );
    }

    // Monitors the state of the connection to the service.
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only for a binder from the same process, as LocalBinder provides.
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores the saved destination only when none is held, so a selection made in this
        // activity instance is not overwritten.
        if (selectedPosition == null) {
            selectedPosition = Utils.getSelectedLocaliation(this)
        }
        setUpLatLongValues()
        // Keeps text already typed and fills the field from storage only when it is empty.
        if (distance.text.isEmpty()) {
            distance.setText(Utils.getDistance(this).toString())
        }
        // The receiver listens only between onResume and onPause, so broadcasts sent while paused
        // are not shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            myReceiver,
            IntentFilter("com.ixsaria.sap.broadcast")
        )
    }

    override fun onPause() {
        // Saved before the receiver is unregistered so onResume can restore the destination and
        // distance.
        selectedPosition?.let {
            Utils.setSelectedLocaliation(this, it)
        }
        if (distance.text.isNotEmpty()) {
            Utils.setDistance(this, Integer.valueOf(distance.text.toString()))
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver)
        super.onPause()
    }

    override fun onStop() {
        // mBound is true once bindService succeeds, so a binding still pending is undone as well.
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this);
        super.onStop()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Update the buttons state depending on whether location updates are being requested.
        if (key == "requesting_locaction_updates") {
            setButtonsState(
                sharedPreferences.getBoolean(
                    "requesting_locaction_updates",
                    false
                )
            )
        }
    }

    // Exactly one of the two buttons is enabled at any time.
    private fun setButtonsState(requestingLocationUpdates: Boolean) {
        if (requestingLocationUpdates) {
            startAlarm.isEnabled = false
            stopAlarm.isEnabled = true
        } else {
            startAlarm.isEnabled = true
            stopAlarm.isEnabled = false
        }
    }

    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without this extra, or arriving before a destination is set, produce no
            // toast.
            val location = intent.getParcelableExtra<Location>("com.ixsaria.sap.location")
            if (location != null && selectedPosition != null) {
                val distance = SphericalUtil.computeDistanceBetween(
                    LatLng(
                        location.latitude,
                        location.longitude
                    ), selectedPosition
                )
                // Converts metres to kilometres rounded to two decimals, e.g. 12345.678 m gives
                // 12.345678, times 100 is 1234.5678, rounded to 1235, divided by 100 is 12.35.
                val round = (Math.round(distance / 1000 * Math.pow(10.0, 2.0)) / Math.pow(
                    10.0,
                    2.0
                )).toString()
                Toast.makeText(this@MainActivity, "Distance to selected position: $round", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
