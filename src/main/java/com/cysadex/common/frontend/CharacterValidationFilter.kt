package com.cysadex.common.frontend

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

class CharacterValidationFilter(private val rule: CharacterValidationRule) : InputFilter {
  /**
   * Returns a string with all characters that are invalid (based on rule) removed, and returns
   * CharSequence.
   *
   * @return The string with invalid characters removed
   */
  override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int,
                      dend: Int) : CharSequence {
    // Edits the builder in place, so spans on kept characters survive. Walking backwards means
    // each delete only shifts indices already checked.
    if (source is SpannableStringBuilder) {
      for(i in end-1 downTo start) {
        val currentChar = source.get(i)
        if (!rule.isCharacterValid(currentChar)) {
          source.delete(i,i+1)
        }
      }
      return source
    } else {
      // Other sources are copied without spans. If nothing is valid, an empty string is returned
      // and nothing is inserted.
      val builder = StringBuilder()
      for (i in start until end) {
        val currentChar = source[i]
        if (rule.isCharacterValid(currentChar)) {
          builder.append(currentChar)
        }
      }
      return builder.toString()
    }
  }

  interface CharacterValidationRule {
    // Returns true if the given character is valid, false otherwise
    fun isCharacterValid(character: Char): Boolean
  }
}
