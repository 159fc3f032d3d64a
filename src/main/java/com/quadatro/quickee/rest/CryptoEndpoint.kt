/*
 * Accepts PUT crypto/{version} with an XML or JSON CryptoConfig body and stores it as the public
 * or private half of that version. Without the private query parameter, the value is false and the
 * half is stored as public.
 */
package com.quadatro.quickee.rest

import com.quadatro.quickee.annotation.Proxyable
import com.quadatro.quickee.crypto.CryptoConfig
import com.quadatro.quickee.crypto.DataAtRestAsymmetricCrypto

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

@Proxyable
@Path("crypto")
class CryptoEndpoint {
    @Inject
    private lateinit var crypto: DataAtRestAsymmetricCrypto

    @PUT
    @Path("{version}")
    @Consumes(MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON)
    fun setConfig(@QueryParam("private") `private`: Boolean, @PathParam("version") version: Int, config: CryptoConfig) {
        crypto.setConfig(`private`, version, config)
        // Once both halves of the version are there, the newest complete version becomes current.
        if (crypto.getConfig(!`private`, version) != null) {
            crypto.updateCurrentScheme()
        }
    }
}
