// Stand-in for Firebase Auth's FirebaseAuthException: an error with Firebase's error code (e.g.
// ERROR_EMAIL_ALREADY_IN_USE, ERROR_USER_NOT_FOUND, ERROR_WRONG_PASSWORD) as the server gives it.
package com.google.firebase.auth

/**
 * Unlike Firebase's, this extends Exception, not FirebaseException.
 */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
