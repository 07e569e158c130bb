/*
 * Reads and writes the default SharedPreferences: a flag the service sets while it follows
 * location, the destination as a "latitude,longitude" string, and the distance as an Int that
 * defaults to 0. Writes use apply(), so they return before the values reach disk.
 */
package com.ixsaria.sap

import android.content.Context
import android.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng

// The stored request state, selected position and distance in km.
object Utils {
    private fun preferences(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    fun requestingLocationUpdates(context: Context) =
        preferences(context).getBoolean("requesting_locaction_updates", false)

    fun setRequestingLocationUpdates(context: Context, requesting: Boolean) =
        preferences(context).edit().putBoolean("requesting_locaction_updates", requesting).apply()

    /**
     * Gives null when nothing is saved. Otherwise a string such as "45.0,-90.0" splits into two
     * parts, which become LatLng(45.0, -90.0).
     */
    fun getSelectedLocaliation(context: Context) =
        preferences(context).getString("selected_position", null)?.split(",")
            ?.let { LatLng(it[0].toDouble(), it[1].toDouble()) }

    fun setSelectedLocaliation(context: Context, position: LatLng) = preferences(context).edit()
        .putString("selected_position", "${position.latitude},${position.longitude}").apply()

    fun getDistance(context: Context) = preferences(context).getInt("distance", 0)

    fun setDistance(context: Context, distance: Int) =
        preferences(context).edit().putInt("distance", distance).apply()
}
