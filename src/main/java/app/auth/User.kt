/*
 * Account identity holding a required email and an optional name, compared by value.
 */
package app.auth

data class User(val email: String, val name: String?)
