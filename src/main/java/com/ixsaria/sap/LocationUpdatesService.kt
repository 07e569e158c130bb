/*
 * A screen binds through LocalBinder and calls requestLocationUpdates. That call saves the
 * requesting flag through Utils, keeps the destination and radius in fields, starts the service
 * and subscribes it to GPS fixes. Each fix then reaches onLocationChanged, which broadcasts it
 * locally and, when the fix is close enough, posts an alarm notification. removeLocationUpdates
 * unsubscribes, clears the flag and stops the started service. onLocationChanged reads
 * destination, so fixes are expected only after requestLocationUpdates has set it.
 */
package com.ixsaria.sap

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

// Broadcasts each location; one within the distance (km) of the destination sets off the alarm.
class LocationUpdatesService : Service(), LocationListener {

    private var destination: LatLng? = null
    private var distance = 0

    inner class LocalBinder : Binder() {
        fun getService() = this@LocationUpdatesService
    }

    override fun onBind(intent: Intent) = LocalBinder()

    private val locationManager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(position: LatLng, distance: Int) {
        Utils.setRequestingLocationUpdates(this, true)
        destination = position
        this.distance = distance
        // Started as well as bound, so it goes on after the screen unbinds.
        startService(Intent(this, LocationUpdatesService::class.java))
        // Fixes come from GPS alone, at most every 10000 ms, with a minimum movement of 0, so a
        // device that stands still still gets fixes.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0F, this)
    }

    fun removeLocationUpdates() {
        locationManager.removeUpdates(this)
        Utils.setRequestingLocationUpdates(this, false)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.ixsaria.sap.broadcast").putExtra("com.ixsaria.sap.location", location)
        )
        // The radius is in km and the result is in metres. With distance 5, a fix 4999 m away goes
        // on to the alarm, and one 20020 m away returns here.
        if (SphericalUtil.computeDistanceBetween(LatLng(location.latitude, location.longitude), destination) > distance * 1000) return
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from API 26, and there the channel's sound is the one that
        // plays, not the builder's.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel("alarm", "Alarm", NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(sound, null)
            manager.createNotificationChannel(channel)
        }
        // The fixed id 1 makes each close fix replace the previous alarm instead of adding another
        // one.
        manager.notify(1, NotificationCompat.Builder(this, "alarm").setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Within $distance km of the destination").setSound(sound).build())
    }
}
