// Stand-in for Firebase Auth, which no registry here serves: a small e-mail/password sign-in
// service that keeps its accounts in memory for the life of the process. Only the members that
// the app calls exist. Results are Tasks that reach their listeners on the main thread.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
open class FirebaseAuthInvalidCredentialsException(code: String, message: String) : FirebaseAuthException(code, message)
class FirebaseAuthWeakPasswordException(code: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(code, message)
class FirebaseAuthUserCollisionException(code: String, message: String) : FirebaseAuthException(code, message)

class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String, val passwordHash: String)

    var currentUser: FirebaseUser? = null
        private set

    /**
     * The real service checks sign-ups and sign-ins on the Firebase server and completes the Task
     * later. This stub runs the checks at once in memory, in this order: e-mail pattern, existing
     * account, then a password under six characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        return synchronized(accounts) {
            when {
                !EMAIL.matches(key) -> fail(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
                accounts.containsKey(key) -> fail(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."))
                password.length < 6 -> fail(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters"))
                else -> {
                    val account = Account(UUID.randomUUID().toString().replace("-", ""), key, hash(password))
                    accounts[key] = account
                    signedIn(account)
                }
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        val account = synchronized(accounts) { accounts[key] }
        return when {
            !EMAIL.matches(key) -> fail(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
            account == null || account.passwordHash != hash(password) ->
                fail(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is incorrect."))
            else -> signedIn(account)
        }
    }

    fun signOut() { currentUser = null }

    private fun signedIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(account.uid, account.email)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun fail(e: Exception): Task<AuthResult> = Tasks.forException(e)

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val accounts = HashMap<String, Account>()
        private var instance: FirebaseAuth? = null

        /** Like the real one, needs an initialised default FirebaseApp. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return instance ?: FirebaseAuth().also { instance = it }
        }
    }
}
