/*
 * Holds the login screen's state: loading flag, error text and success flag.
 */
package com.evnotia.android.ui.screen.login

data class LoginUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false
)
