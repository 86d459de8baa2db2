package com.zenrefen.fiado

/** Resultado de registro o inicio de sesión: el token, o el mensaje de error. */
data class AuthResult(val token: String?, val error: String?)
