/*
 * Replaces template keys in a text with their values and keeps the caption entities' offsets and
 * lengths in step with the changed text. Base handles the keys one at a time and each occurrence
 * of a key in turn. After each replacement it remaps every entity through ApplyTemplateToEntity,
 * using the length change and the position where the key started.
 */
package broadcast

interface ApplyTemplateToText {

    fun applyTemplate(): Pair<String, List<CaptionEntity>>

    class Base(private val mText: String,
               private val mMarkups: List<CaptionEntity>,
               private val mTemplateParams: Map<String, Any>) : ApplyTemplateToText {

        override fun applyTemplate(): Pair<String, List<CaptionEntity>> {

            var resultText = mText
            var resultMarkup = mMarkups.toMutableList()
            for (template in mTemplateParams.entries) {
                val templateStringValue = template.value.toString()
                var templateStartIndex = resultText.indexOf(template.key)
                // Each occurrence is replaced and shifts the entities after it in turn.
                while (templateStartIndex != -1) {
                    resultText = resultText.replaceRange(templateStartIndex,
                        templateStartIndex + template.key.length, templateStringValue)
                    // Replacing key "{name}" (6 chars) with "Ann" gives -3, so entities starting
                    // after the key move 3 left and one starting at the key shrinks by 3.
                    val deltaOffset = (templateStringValue.length - template.key.length)
                    val applyMapper = ApplyTemplateToEntity(deltaOffset, templateStartIndex)
                    mutableListOf<CaptionEntity>().also { tmpMarkup ->
                        resultMarkup.forEach { tmpMarkup.add(it.map(applyMapper)) }
                        resultMarkup.clear()
                        resultMarkup.addAll(tmpMarkup.toList())
                        tmpMarkup.clear()
                    }
                    // The search resumes after the inserted value, so a value containing its own
                    // key isn't expanded again.
                    templateStartIndex = resultText.indexOf(template.key, templateStartIndex + templateStringValue.length)
                }
            }
            return Pair(resultText, resultMarkup)
        }
    }
}
