// Stand-in for Google Maps (not served): a plain map, shown as a solid-colour area that spreads the
// world over the view.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.*
import com.google.android.gms.maps.model.*

class GoogleMap {
    val markers = mutableListOf<MarkerOptions>()
    var camera: CameraUpdate? = null
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    internal var onClick: ((LatLng) -> Unit)? = null

    fun setOnMapClickListener(listener: (LatLng) -> Unit) { onClick = listener }
    fun clear() = markers.clear()
    fun addMarker(options: MarkerOptions) = markers.add(options)
    fun animateCamera(update: CameraUpdate) { camera = update }
}

class UiSettings { var isMyLocationButtonEnabled = false }

class CameraUpdate(val target: LatLng?, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(target: LatLng?, zoom: Float) = CameraUpdate(target, zoom)
}

fun interface OnMapReadyCallback { fun onMapReady(googleMap: GoogleMap) }

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) =
        View(inflater.context).apply {
            setBackgroundColor(Color.rgb(170, 211, 223))
            // Here a touch maps linearly onto latitude, unlike Google Maps, whose Mercator
            // projection spaces latitudes unevenly. A tap at a quarter of the height gives 45
            // degrees.
            setOnTouchListener { view, e ->
                if (e.action == MotionEvent.ACTION_UP) map.onClick?.invoke(
                    LatLng(90 - 180.0 * e.y / view.height, 360.0 * e.x / view.width - 180))
                true
            }
        }

    fun getMapAsync(callback: OnMapReadyCallback) = Handler().post { callback.onMapReady(map) }

    companion object { fun newInstance() = SupportMapFragment() }
}
