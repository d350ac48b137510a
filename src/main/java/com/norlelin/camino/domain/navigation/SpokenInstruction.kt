package com.norlelin.camino.domain.navigation

/**
 * Formats an instruction for text-to-speech: expands common street abbreviations, separates
 * a road number from its letter ("D906" becomes "D 906") and replaces hyphens between words
 * with spaces.
 */
object SpokenInstruction {
    /**
     * The lookaheads require whitespace after the abbreviation, so an abbreviation at the very end
     * of the text is left as is. Saint, docteur and similar titles expand only before a
     * capitalised word, so "St" elsewhere is untouched.
     */
    private val ABBREVIATIONS: List<Pair<Regex, String>> = listOf(
        Regex("""\bAv\.?(?=\s)""") to "avenue",
        Regex("""\bBd\.?(?=\s)""") to "boulevard",
        Regex("""\bBld\.?(?=\s)""") to "boulevard",
        Regex("""\bRte\.?(?=\s)""") to "route",
        Regex("""\bCh\.(?=\s)""") to "chemin",
        Regex("""\bPl\.(?=\s)""") to "place",
        Regex("""\bImp\.(?=\s)""") to "impasse",
        Regex("""\bAll\.(?=\s)""") to "allée",
        Regex("""\bSq\.(?=\s)""") to "square",
        Regex("""\bFbg\.?(?=\s)""") to "faubourg",
        Regex("""\bZI\b""") to "zone industrielle",
        Regex("""\bSte\.?(?=\s+\p{Lu})""") to "sainte",
        Regex("""\bSt\.?(?=\s+\p{Lu})""") to "saint",
        Regex("""\bDr\.?(?=\s+\p{Lu})""") to "docteur",
        Regex("""\bGal\.?(?=\s+\p{Lu})""") to "général",
        Regex("""\bMal\.?(?=\s+\p{Lu})""") to "maréchal",
    )

    /**
     * Runs after the abbreviations. The \b anchors mean "AD906" is not split, while "D906" becomes
     * "D 906".
     */
    private val ROAD_NUMBER = Regex("""\b([ADNM])(\d{1,4})\b""")

    // Street names read better without hyphens: Magny-Vernois becomes two words.
    // Only hyphens between letters are replaced.
    private val HYPHEN_BETWEEN_WORDS = Regex("""(?<=\p{L})-(?=\p{L})""")

    fun prepare(instruction: String): String {
        if (instruction.isBlank()) return instruction
        var spoken = instruction
        for ((pattern, replacement) in ABBREVIATIONS) {
            spoken = pattern.replace(spoken, replacement)
        }
        spoken = ROAD_NUMBER.replace(spoken) { "${it.groupValues[1]} ${it.groupValues[2]}" }
        spoken = HYPHEN_BETWEEN_WORDS.replace(spoken, " ")
        // Expansions and splits can leave runs of spaces, which are collapsed here.
        return spoken.replace(Regex("""\s{2,}"""), " ").trim()
    }
}
