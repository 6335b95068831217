package com.norderex.audiocode

import java.text.Normalizer
import kotlin.math.pow

/**
 * Dicionário e definição de símbolos para codificação estéreo.
 *
 * Cada símbolo tem amplitudes próprias para os canais L/R.
 */
object SonicDictionaryStereo {

    /**
     * Note 0 plays at this frequency; each further note raises the pitch by one semitone, so note
     * 12 is 1046.5 Hz.
     */
    const val BASE_FREQ = 523.25 // C5

    /**
     * Holds 41 symbols, so note indices run 0 to 40, which keeps them below END_NOTE and
     * START_NOTE.
     */
    const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789.,!?"

    // Notas 0-40 são os símbolos; 41 e 42 marcam fim e início
    const val START_NOTE = 42
    const val END_NOTE = 41
    const val TOTAL_TONES = 43

    /**
     * Níveis de amplitude padronizados para balanceamento L/R.
     */
    private val balance = listOf(
        0.8f to 0.7f, 0.7f to 0.8f, 0.9f to 0.6f,
        0.6f to 0.9f, 0.8f to 0.8f, 0.9f to 0.8f,
        0.8f to 0.9f
    )

    /**
     * Mapa de símbolos para unidades estéreo.
     * Cada símbolo recebe uma combinação de amplitude L/R, em ciclo sobre [balance].
     */
    val symbols: Map<Char, SonicUnit> = ALPHABET.mapIndexed { i, c ->
        val (l, r) = balance[i % balance.size]
        // The note is the character's index in ALPHABET, so charOf(noteOf(c)) gives back c.
        c to SonicUnit(note = i, amplitudeL = l, amplitudeR = r)
    }.toMap()

    /**
     * Calcula a frequência de uma nota.
     * fi(w) = 523.25 × 2^(w/12)
     */
    fun frequency(note: Int): Double = BASE_FREQ * 2.0.pow(note / 12.0)

    /**
     * Converte um caractere em sua nota correspondente.
     * Retorna `null` se o caractere não existir no alfabeto.
     */
    fun noteOf(c: Char): Int? = symbols[c]?.note

    /**
     * Converte uma nota de volta para o caractere correspondente.
     * Retorna `null` se a nota estiver fora do intervalo válido.
     */
    fun charOf(note: Int): Char? =
        if (note in ALPHABET.indices) ALPHABET[note] else null

    /**
     * Normaliza um texto conforme as regras do protocolo:
     * - Converte para maiúsculas
     * - Remove acentos via decomposição Unicode (NFD)
     * - Substitui caracteres de controle (\n, \r, \t) por espaço
     * - Remove caracteres inválidos
     *
     * @return Pair contendo o texto normalizado e a quantidade de caracteres descartados
     */
    fun normalize(text: String): Pair<String, Int> {
        val upper = text.uppercase()
        val decomposed = Normalizer.normalize(upper, Normalizer.Form.NFD)
        // Accent marks become separate combining marks after NFD, and removing them leaves the
        // base letter, so "É" is kept as "E".
        val stripped = decomposed.replace("\\p{Mn}+".toRegex(), "")
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ')

        val sb = StringBuilder()
        var skipped = 0

        for (c in stripped) {
            // Every character not in the map is counted as skipped, including characters with no
            // plain uppercase base letter.
            if (symbols.containsKey(c)) sb.append(c) else skipped++
        }

        // An empty input gives an empty string with a skipped count of 0.
        return sb.toString() to skipped
    }

    /**
     * Calcula a soma de verificação (módulo 41) de uma lista de notas.
     * Fórmula: chk = (Σ (i + 1) × wi) mod 41
     */
    fun checksum(notes: List<Int>): Int =
        notes.foldIndexed(0) { i, acc, n ->
            (acc + (i + 1) * n) % 41
        }
}
