/*
 * Exception whose message defaults to "Expired token" when none given.
 */
package com.mivira.app

class AuthExpiredException(message: String = "Expired token") : Exception(message)
