package com.quadatro.quickee.rest

import com.quadatro.quickee.annotation.Proxyable
import com.quadatro.quickee.crypto.CryptoConfig
import com.quadatro.quickee.crypto.DataAtRestAsymmetricCrypto

import javax.inject.Inject
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam

/**
 * JAX-RS resource under the crypto path; crypto holds the versioned public and private configs.
 */
@Proxyable
@Path("crypto")
class CryptoEndpoint {
    @Inject
    private lateinit var crypto: DataAtRestAsymmetricCrypto

    fun setConfig(@QueryParam("private") `private`: Boolean, @PathParam("version") version: Int, cofig: CryptoConfig) {

    }
}
