package com.ixrerex.sdk.models

/** What a capture session needs from the host: the token that the server handed out for it. */
data class CredentialsModel(val token: String)
