/*
 * Draws a sign-in screen over a full-screen vertical gradient, with a translucent card that holds
 * three text fields, an optional error line and a sign-in button. Each field reads its value from
 * the view model and writes every edit straight back to the matching property, so the field
 * displays whatever the view model holds. The button hands the onLoggedIn callback to vm.login and
 * reads vm.isLoading to disable itself and show a spinner. fieldColors gives all three fields the
 * same white, borderless look.
 */
package net.ralsavio.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(vm: LoginViewModel, onLoggedIn: () -> Unit) {
    // The Box fills the screen so the gradient covers the whole background, and the centred Column
    // inside it holds the actual content.
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Theme.primary, Theme.accent)))
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.DirectionsCar, null, modifier = Modifier.size(44.dp), tint = Color.White)
            Spacer(Modifier.height(8.dp))
            Text("Get Driver App", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("BY EXAMPLEEATS", color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(28.dp))

            // The background is applied before the padding, so the 12%-alpha rounded card extends
            // out to the edges and the 24dp padding sits inside it. spacedBy(14.dp) places 14dp
            // between adjacent children only, so the error text adds a gap only when it is shown.
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Your restaurant's web address and the username and password the " +
                        "restaurant gave you.",
                    color = Color.White.copy(alpha = 0.90f),
                    fontSize = 13.sp
                )

                // KeyboardType.Uri asks for a keyboard suited to web addresses. The text is stored
                // exactly as typed, with no trimming or checking here.
                OutlinedTextField(
                    value = vm.restaurant, onValueChange = { vm.restaurant = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Restaurant web address") },
                    supportingText = { Text("e.g. yourrestaurant.example") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )
                OutlinedTextField(
                    value = vm.username, onValueChange = { vm.username = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Username") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )
                // PasswordVisualTransformation masks the characters only on screen, and
                // vm.password still holds the plain text.
                OutlinedTextField(
                    value = vm.password, onValueChange = { vm.password = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )

                // The error text is composed only while errorMessage is non-null. A null value
                // removes the line and its spacing.
                vm.errorMessage?.let {
                    Text(it, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }

                // Navigation is not done here, because the callback is passed into vm.login and
                // that method decides when it runs. Disabling the button while isLoading is true
                // stops a second tap from starting another login while one is in progress.
                Button(
                    onClick = { vm.login(onLoggedIn) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !vm.isLoading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Theme.primary)
                ) {
                    // The spinner and its 8dp gap are added before the label only while loading,
                    // so the button content widens during sign-in.
                    if (vm.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Theme.primary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (vm.isLoading) "Signing in…" else "Sign In", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Theme.textPrimary,
    unfocusedTextColor = Theme.textPrimary,
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    cursorColor = Theme.primary,
    focusedBorderColor = Color.Transparent,
    unfocusedBorderColor = Color.Transparent
)
