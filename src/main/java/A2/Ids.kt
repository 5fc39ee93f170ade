package A2

/** The app's generated resource ids under the names the sidebar classes import. */
typealias ViewIds = com.qualario.Dashie.halite.R.id
typealias DrawableIds = com.qualario.Dashie.halite.R.drawable
typealias ColorIds = com.qualario.Dashie.halite.R.color
