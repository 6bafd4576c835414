/*
 * Text labels drawn as composable lambdas with a RowScope receiver, so they can fill row-style
 * content slots such as Material 3 button content. Each one is a single fixed Text.
 */
package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray

internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Forgot password?", color = TextGray, fontSize = 12.sp, fontFamily = InterFamily)
    }

internal val registerLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Don't have an account? Register", color = TextGray, fontSize = 12.sp, fontFamily = InterFamily)
    }

/**
 * Unlike the register link, this label uses the Primary colour and does not set InterFamily.
 */
internal val loginLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Already have an account? Login", color = Primary, fontSize = 12.sp)
    }

internal val backToLoginLabel: @Composable RowScope.() -> Unit = {
        Text("← Back to login", color = Primary)
    }

/**
 * Draws exactly the same text and colour as backToLoginLabel.
 */
internal val backToLoginLabelSecondary: @Composable RowScope.() -> Unit = {
        Text("← Back to login", color = Primary)
    }
