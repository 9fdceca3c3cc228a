/*
 * Implemented by the activity that hosts a BaseFragment, which reads credentials from it.
 */
package com.ixrerex.sdk.view.fragment

import com.ixrerex.sdk.models.CredentialsModel

/** The host activity of a screen, which hands over the credentials. */
interface IBaseFragmentCallback<T> {
    val credentials: CredentialsModel
}
