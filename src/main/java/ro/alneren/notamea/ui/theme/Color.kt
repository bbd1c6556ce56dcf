/*
 * Fixed opaque colours shared by the composables: backgrounds and card borders, greens for headers
 * and amounts, two text inks, and state colours.
 */
package ro.alneren.notamea.ui.theme

import androidx.compose.ui.graphics.Color

// Fundal și carduri
val cream = Color(0xFFFBF6EC)
val white = Color(0xFFFFFFFF)
val border = Color(0xFFDDD5C5)

// Verde: antet, butoane, sume
val green = Color(0xFF3C9A5F)
val greenDark = Color(0xFF1D5B3A)
val greenSoft = Color(0xFFE2F2E6)
val lime = Color(0xFFD8F0A0)

// Text
val ink = Color(0xFF1E2620)
val inkMuted = Color(0xFF5E6A62)

// Stări
val danger = Color(0xFFB3261E)
val dangerSoft = Color(0xFFFBE4E1)
val success = Color(0xFF2E7D32)
