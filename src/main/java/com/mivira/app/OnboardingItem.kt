/*
 * Holds one onboarding page: an image resource, a title and a description.
 */
package com.mivira.app

data class OnboardingItem(
    val imageRes: Int,
    val title: String,
    val description: String
)
