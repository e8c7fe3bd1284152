// Stand-in for Firebase's app options (see FirebaseApp.java).
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }
}
