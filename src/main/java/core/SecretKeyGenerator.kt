/*
 * Generates a random key on first request and returns that same string on every later call; the
 * private constructor leaves Instance as the only holder of a Base.
 */
package core

import java.security.SecureRandom

import kotlin.random.asKotlinRandom

interface SecretKeyGenerator {
    fun getSecretKey(): String

    class Base private constructor() : SecretKeyGenerator {
        object Instance : SecretKeyGenerator {
            private val mSecretKeeper = Base()

            override fun getSecretKey() = mSecretKeeper.getSecretKey()
        }

        private var mSecretKey = ""

        // Generated once: 16 groups of 15 alphanumeric characters, each followed by '-'
        override fun getSecretKey(): String {
            // The empty string marks "not generated yet".
            if (mSecretKey.isEmpty()) {
                val bigLetters = 'A'..'Z'
                val smallLetter = 'a'..'z'
                val numbers = '0'..'9'

                // 26 upper-case letters, 26 lower-case letters and 10 digits give a pool of 62
                // characters.
                val includes = bigLetters + smallLetter + numbers
                // SecureRandom is wrapped as a Kotlin Random so that List.random can draw from it.
                val random = SecureRandom().asKotlinRandom()

                val secretBuilder = StringBuilder()

                // Each group is 15 characters plus '-', so the key is 16 × 16 = 256 characters
                // long and ends with '-'.
                for (i in 1..16) {
                    for (j in 1..15) secretBuilder.append(includes.random(random))
                    secretBuilder.append('-')
                }
                mSecretKey = secretBuilder.toString()
            }
            return mSecretKey
        }
    }
}
