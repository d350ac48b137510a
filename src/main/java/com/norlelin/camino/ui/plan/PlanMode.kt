package com.norlelin.camino.ui.plan

/** Où en est la planification. */
enum class PlanMode {
    /** Rien de choisi : l'écran propose de planifier ou d'ouvrir une trace. */
    IDLE,

    /** Saisie des points et calcul d'un itinéraire. */
    PLANNING,

    /** Un itinéraire tout prêt (GPX, parcours enregistré) : les points ne se modifient plus. */
    LOADED,
}
