package com.evnotia.stubs

/*
 * Stand-in for the part of Android that runs services: Robolectric only records the intents that
 * the app starts, so this hands each one to its service (EvnoTiaVpnService) as the OS would,
 * creating the service on its first intent and destroying it once it stops itself.
 */

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AndroidHost(private val app: Application) {

    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Delivers every intent started since the last call; true when there was one. */
    fun deliverStartedServices(): Boolean {
        var delivered = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            delivered = true
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            // Start IDs here count across all services, whereas Android numbers each service's
            // starts separately.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        running.entries.removeAll { (_, controller) ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf
            if (stopped) controller.destroy()
            stopped
        }
        return delivered
    }

    fun destroyAll() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
