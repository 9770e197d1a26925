// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in or link, holding the user.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
