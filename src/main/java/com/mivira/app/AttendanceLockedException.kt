/*
 * Exception whose message defaults to "Already recorded" when none given.
 */
package com.mivira.app

class AttendanceLockedException(message: String = "Already recorded") : Exception(message)
