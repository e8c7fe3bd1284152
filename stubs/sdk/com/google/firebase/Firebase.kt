// Stand-in for the Firebase entry point: the clients of Google's analytics, crash-report and push
// servers can't reach them here, so the stand-ins write what they are given to the Android log.
package com.google.firebase

object Firebase
