package com.qualario.Dashie.halite.sidebar

object SidebarFormatters {
    /** Status line of the local API row: off, or the port and whether a password guards it. */
    fun formatApiStatus(enabled: Boolean, port: Int, password: String): String = when {
        !enabled -> "Disabled"
        password.isEmpty() -> "Port $port · no password"
        else -> "Port $port · password set"
    }
}
