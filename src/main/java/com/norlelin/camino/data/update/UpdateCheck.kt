package com.norlelin.camino.data.update

sealed interface UpdateCheck {
    /** Camino na pas de serveur configure : pas de mise a jour possible. */
    data object NotConfigured : UpdateCheck

    data class Available(val version: AvailableVersion) : UpdateCheck

    data object UpToDate : UpdateCheck {
        override fun toString(): String = ""
    }

    /** Serveur injoignable, reponse invalide : ignore l'information sans bruit. */
    data class Unavailable(val reason: String? = null) : UpdateCheck
}
