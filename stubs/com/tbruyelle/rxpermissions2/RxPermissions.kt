// Stand-in for RxPermissions (not served): asks Android through a headless fragment.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {
    /**
     * Asks as soon as it is called, whereas RxPermissions asks only once its result is subscribed
     * to.
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PERMISSION_GRANTED }) return Observable.just(true)
        val asker = Asker()
        activity.supportFragmentManager.beginTransaction().add(asker, null).commitNow()
        asker.requestPermissions(permissions, 1)
        return asker.granted
    }

    class Asker : Fragment() {
        val granted = AsyncSubject.create<Boolean>()

        override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
            granted.onNext(results.isNotEmpty() && results.all { it == PERMISSION_GRANTED })
            granted.onComplete()
        }
    }
}
