/*
 * Named targets, each paired with a fixed string exposed as value.
 */
package com.zenvanex.cycomi.features.core

enum class Target(val value: String) {
    ADJUST("Adjust"),
    CUTE("Cute"),
    FRONTEND("Frontend"),
    MAX("AppLovinMAX"),
    OMOTENASHI("Omotenashi"),
    PLATFORM("Platform")
}
