package com.qualario.Dashie.halite.music.sendspin

/** The local Sendspin player; [activeClient] is null while no local player runs. */
object SendspinPlayerService {
    @Volatile
    var activeClient: Any? = null
}
