// Stand-in for the video SDK's initialisation states.
package com.loopnow.fireworklibrary

enum class SdkStatus {
    Initialized,
    InitializationFailed,
}
