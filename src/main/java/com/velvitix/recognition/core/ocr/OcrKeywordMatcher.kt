/*
 * Finds which keywords occur in a text, comparing both with every whitespace character removed.
 */
package com.velvitix.recognition.core.ocr

object OcrKeywordMatcher {
  fun containsAny(text: String, keywords: Iterable<String>): Boolean {
    return matchingKeywords(text, keywords).isNotEmpty()
  }

  fun matchingKeywords(text: String, keywords: Iterable<String>): List<String> {
    val normalizedText = normalize(text)
    if (normalizedText.isEmpty()) {
      return emptyList()
    }
    // Returns keywords in original form and order; e.g. "A B" matches text "xAB"; blank keywords
    // never match.
    return keywords.filter { keyword ->
      val normalizedKeyword = normalize(keyword)
      normalizedKeyword.isNotEmpty() && normalizedText.contains(normalizedKeyword)
    }
  }

  fun normalize(value: String): String {
    return value.filterNot { it.isWhitespace() }
  }
}
