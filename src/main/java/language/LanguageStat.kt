/*
 * Builds multi-line text with one line per language, in list order: its label, its count between
 * asterisks and its share of totalCount as a percentage, with the brackets and percent sign
 * backslash-escaped.
 */
package language

import helpers.ToMarkdownSupported

import java.text.DecimalFormat

interface LanguageStat {

    fun statMessage(totalCount: Int): String

    class Base(private val mLanguages: List<Pair<String, Int>>) : LanguageStat {

        override fun statMessage(totalCount: Int): String = StringBuilder().apply {
            val languageLabels = LanguageNameLabel.Base()
            for (i in mLanguages.indices) {
                // A count of 3 in a total of 8 gives 37.5, and 1 in 3 gives 33.33, since the #.##
                // pattern keeps at most two decimals.
                append("${
                    languageLabels.labelByCode(mLanguages[i].first)
                }: *${
                    mLanguages[i].second
                }* \\(${
                    ToMarkdownSupported.Base(
                        DecimalFormat(
                            "#.##"
                        ).format(
                            mLanguages[i].second.toDouble() * 100.0 / totalCount
                        )
                    ).convertedString()
                } \\%\\)")
                append("\n")
            }
        }.toString()
    }
}
