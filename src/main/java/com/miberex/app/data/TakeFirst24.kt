/*
 * Function object returning at most the first 24 characters of a string.
 */
package com.miberex.app.data

internal object TakeFirst24 : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = value.take(24)
}
