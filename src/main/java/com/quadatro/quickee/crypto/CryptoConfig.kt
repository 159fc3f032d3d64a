/*
 * Holds one versioned scheme's algorithm and key; every property is nullable with a default, so
 * JAXB can construct and fill it.
 */
package com.quadatro.quickee.crypto

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class CryptoConfig(
        @get:XmlElement
        var version: Int? = null,
        @get:XmlElement
        var algorithm: String? = null,
        @get:XmlElement
        var key: String? = null)
