package com.pritalia.datas.bean

/**
 * Body of the preferred-centre update: adds the centre or updates its favourite flag.
 */
data class VisitorCenterOnlyFavorite(val pcCode: String, var favorite: Boolean)
