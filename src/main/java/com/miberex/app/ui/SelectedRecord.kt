/*
 * Pairs profile and date unchanged, in the shape emitDay destructures.
 */
package com.miberex.app.ui

import java.time.LocalDate

internal val selectedRecord: suspend (String, LocalDate) -> Pair<String, LocalDate> = { profile, date -> profile to date }
