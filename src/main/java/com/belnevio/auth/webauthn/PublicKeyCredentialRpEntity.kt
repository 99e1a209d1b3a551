package com.belnevio.auth.webauthn

import kotlinx.serialization.Serializable

/**
 * The PublicKeyCredentialRpEntity object class Is used to configure the Relying Party to be identified by the specified [id] and [name].
 *
 * @property name name of the Relying Party
 * @property id id of the Relying Party and may be null
 */
@Serializable
open class PublicKeyCredentialRpEntity(override val name: String, val id: String?) : PublicKeyCredentialEntity
