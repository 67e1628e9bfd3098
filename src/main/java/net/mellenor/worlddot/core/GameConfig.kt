/*
 * Fixed game settings: the starting colour and brush size, and the palette shown in the paint
 * panel. PALETTE runs in the order of the spoken names in PaintSheet, entry for entry.
 */
package net.mellenor.worlddot.core

object GameConfig {
    val PALETTE: List<Int> = listOf(
        0xE53935, // Rouge
        0xC2185B, // Framboise
        0xFF7F50, // Corail
        0xFB8C00, // Orange
        0xFDD835, // Jaune
        0xC0CA33, // Citron vert
        0x8BC34A, // Vert clair
        0x2E7D32, // Vert
        0x00897B, // Sarcelle
        0x00BCD4, // Cyan
        0x4FC3F7, // Bleu ciel
        0x1E88E5, // Bleu
        0x3949AB, // Indigo
        0x8E24AA, // Violet
        0xF48FB1, // Rose
        0x6D4C41, // Brun
        0xFFFFFF, // Blanc
        0x9E9E9E, // Gris
        0x546E7A, // Ardoise
        0x000000, // Noir
    )

    val DEFAULT_COLOR: Int = PALETTE[0]

    val DEFAULT_SIZE: BrushSize = BrushSize.SMALL
}
