package com.norlelin.camino.data.offline

/** Avancement du téléchargement d'une zone hors ligne. */
sealed interface DownloadProgress {

    /** En cours : ressources (tuiles) faites sur celles requises, et octets déjà reçus. */
    data class Running(val completed: Long, val required: Long, val bytes: Long) : DownloadProgress {
        /** Part faite, de 0 à 1 ; 0 tant que le total n'est pas connu. */
        val fraction: Double get() = if (required > 0) completed.toDouble() / required else 0.0
    }

    /**
     * Finished and Failed carry no tile counts; only Running has a fraction.
     */
    data class Finished(val sizeBytes: Long) : DownloadProgress

    data class Failed(val reason: String) : DownloadProgress
}
