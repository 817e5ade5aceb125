// Stand-in for expo-modules-core's Record, which npm serves only as source: the real
// expo-splash-screen AAR's SplashScreenOptions implements it, and nothing here reads it.
package expo.modules.kotlin.records

interface Record
