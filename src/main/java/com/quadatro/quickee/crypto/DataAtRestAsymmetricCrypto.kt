/*
 * Keeps public and private scheme configs in two version-sorted maps and exposes one public config
 * as the current scheme. Callers store each half with setConfig and then call updateCurrentScheme,
 * which picks a version present at the top of both maps.
 */
package com.quadatro.quickee.crypto

import com.quadatro.quickee.annotation.Proxyable

import java.util.TreeMap

import javax.enterprise.context.ApplicationScoped

import kotlin.math.min

@Proxyable
@ApplicationScoped
class DataAtRestAsymmetricCrypto {
    private val publicSchemes = TreeMap<Int, CryptoConfig>()
    private val privateSchemes = TreeMap<Int, CryptoConfig>()

    var currentPublicScheme: CryptoConfig? = null
        protected set

    fun getConfig(`private`: Boolean, version: Int): CryptoConfig? {
        if (`private`) {
            return privateSchemes[version]
        }

        return publicSchemes[version]
    }

    /**
     * Returns the config previously stored at that version in the chosen map, or null if there was
     * none.
     */
    fun setConfig(`private`: Boolean, version: Int, config: CryptoConfig): CryptoConfig? {
        return if (`private`) {
            privateSchemes.put(version, config)
        } else publicSchemes.put(version, config)
    }

    fun removeConfig(version: Int) {
        privateSchemes.remove(version)
        publicSchemes.remove(version)
    }

    fun updateCurrentScheme() {
        // Takes the lower of the two highest versions; for example, public {1,2,3} and private
        // {1,2} give 2. last() throws NoSuchElementException if either map is empty.
        val newVersion = min(publicSchemes.navigableKeySet().last(), privateSchemes.navigableKeySet().last())
        currentPublicScheme = publicSchemes[newVersion]
    }
}
