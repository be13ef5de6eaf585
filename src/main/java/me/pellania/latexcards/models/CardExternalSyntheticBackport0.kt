/*
 * Declares an empty final class with no members or behavior.
 */
package me.pellania.latexcards.models

public final class `Card$$ExternalSyntheticBackport0` {
}
