package com.qualario.Dashie.halite.preferences

import android.content.Context

/**
 * The account's cloud subscription state. Nothing in this app sets it: it stays unpaid until the
 * account side stores an active subscription.
 */
class SubscriptionPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("subscription", Context.MODE_PRIVATE)

    var hasActiveAccess: Boolean
        get() = prefs.getBoolean("has_active_access", false)
        set(value) = prefs.edit().putBoolean("has_active_access", value).apply()
}
