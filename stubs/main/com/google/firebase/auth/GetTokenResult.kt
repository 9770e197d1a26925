// Stand-in for Firebase Auth's GetTokenResult: the user's ID token.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
