// Stand-in for firebase-dynamic-links-ktx, which Maven does not serve here: only the
// Firebase.dynamicLinks extension the app calls, backed by the real FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
