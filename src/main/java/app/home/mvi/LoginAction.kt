/*
 * Single login action type, which carries only an email string.
 */
package app.home.mvi

import app.common.Action

sealed class LoginAction : Action {
    data class Login(val email: String): LoginAction()
}
