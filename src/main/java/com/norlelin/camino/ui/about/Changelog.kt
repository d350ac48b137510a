package com.norlelin.camino.ui.about

// Notes de version, en partant de la plus récente.
val CHANGELOG: List<ReleaseNotes> = listOf(
    ReleaseNotes(
        version = "0.8.0",
        changes = listOf(
            "En navigation, la carte ne revient plus d'elle-même sur la position dès qu'on la déplace : le bouton de recentrage reprend le suivi quand on veut.",
            "Les statistiques de navigation et le bandeau de mise à jour tiennent sur les écrans étroits, sans se chevaucher ni s'étirer en hauteur.",
            "Site : un champ de recherche par point, avec son rôle — départ, étape, arrivée — comme dans l'application.",
            "Site : les parcours enregistrés se rouvrent, se renomment et se suppriment.",
            "Site : animation du sens du tracé, avancement de l'import GPX, panel d'administration utilisable sur téléphone.",
        ),
    ),
    ReleaseNotes(
        version = "0.7.0",
        changes = listOf(
            "L'adresse du serveur n'est plus à saisir : elle est proposée d'emblée et se replie derrière un bouton « Changer », puisqu'elle ne bouge jamais.",
            "Connexion et inscription séparées en deux onglets, comme sur le site.",
            "Œil pour relire son mot de passe, dans l'application comme sur le site.",
            "Un compte en attente de validation n'affiche plus de formulaire : rien ne sert de réessayer.",
            "Une mise à jour trouvée depuis les réglages s'y installe directement, au lieu de n'apparaître que sur la carte.",
            "Le bandeau de mise à jour ne disparaît plus avant que le système ait rendu son verdict.",
            "Nouveau réglage pour afficher le tracé d'une seule couleur, sans le dégradé de pente.",
        ),
    ),
    ReleaseNotes(
        version = "0.6.0",
        changes = listOf(
            "Les réglages qui ouvrent un écran entier — cartes hors ligne, compte, nouveautés, recherche de mise à jour — sont de vraies lignes cliquables et non plus des liens en petits caractères qu'on ne voyait pas.",
            "Tant qu'aucun compte n'est lié, l'entrée du serveur est mise en avant et dit ce qu'elle apporte : sauvegarder ses sorties et les partager par lien.",
            "Le dépôt d'une version depuis le panel affiche une jauge, la vitesse et le temps restant.",
        ),
    ),
    ReleaseNotes(
        version = "0.5.0",
        changes = listOf(
            "Camino se met à jour toute seule depuis le serveur personnel : un bandeau au démarrage annonce la version disponible, et l'installation se passe de confirmation à partir d'Android 12.",
            "Bouton « rechercher une mise à jour » dans les réglages, pour ne pas dépendre du hasard du démarrage.",
            "La planification au navigateur rattrape celle de l'application : recherche d'adresse, import de GPX, position courante, inversion du sens, et retrait d'un point précis plutôt que du dernier posé seulement.",
        ),
    ),
    ReleaseNotes(
        version = "0.4.0",
        changes = listOf(
            "L'application ne s'ouvre plus sur la saisie d'un itinéraire : elle demande d'abord ce qu'on veut faire, planifier une sortie ou ouvrir une trace existante.",
            "Un GPX importé ne propose plus d'ajouter un départ, une arrivée ou des étapes : le tracé existe déjà en entier.",
            "Comptes du serveur validés un par un depuis le panel d'administration, au lieu d'une fenêtre d'inscriptions ouverte à tous.",
            "Connexion et inscription depuis le site, avec une session qui survit à la fermeture de l'onglet.",
            "La page de santé du serveur annonce enfin la bonne version.",
        ),
    ),
    ReleaseNotes(
        version = "0.3.0",
        changes = listOf(
            "Alerte quand on quitte l'itinéraire ou qu'on le suit à l'envers, répétée tant que l'on ne revient pas dessus.",
            "Indicateur discret de perte de connexion, dépliable pour rappeler que la navigation en cours continue sans réseau.",
            "Position affichée en permanence sur la carte, plus seulement en navigation.",
            "Bouton pour recentrer la carte sur sa position.",
            "Une navigation ne démarre plus si la localisation du téléphone est coupée.",
            "Écran rallumé à 50 m d'un virage par défaut, avec un nouveau palier à 25 m.",
            "Écran « Nouveautés » et numéro de version dans les réglages.",
            "Camino apparaît enfin dans « Ouvrir avec » pour les fichiers GPX.",
            "Les puces de profil et les boutons ne débordent plus sur écran étroit.",
        ),
    ),
    ReleaseNotes(
        version = "0.2.0",
        changes = listOf(
            "Appui long sur la carte pour placer le départ, une étape ou l'arrivée.",
            "Animations d'ouverture et de fermeture du panneau, carte suivant le mouvement.",
            "Logo redessiné.",
            "Cartes hors ligne, image bilan de sortie, historique et statistiques globales.",
            "Navigation temps réel : instructions vocales, réveil d'écran, détection de sortie d'itinéraire.",
        ),
    ),
    ReleaseNotes(
        version = "0.1.0",
        changes = listOf(
            "Première version : carte OpenStreetMap, planification d'itinéraire OpenRouteService, import de fichiers GPX.",
        ),
    ),
)
