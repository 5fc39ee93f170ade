package res

/** The app's generated resource ids under the names the audio controller imports. */
typealias ViewIds = com.qualario.Dashie.halite.R.id
typealias DrawableIds = com.qualario.Dashie.halite.R.drawable
