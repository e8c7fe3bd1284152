/*
 * Command response contract exposing a serializer for an ICommandResponse subtype.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.serialization.KSerializer

interface ICommandResponse {
    val serializer: KSerializer<out ICommandResponse>
}
