package com.garnetia.FAQ

import android.os.Bundle
import com.garnetia.videoplayer.VideoPlayerActivity

/**
 * Plays the tutorial video whose id comes in extra VIDEO_TO_DISPLAY2, in portrait, through the
 * app's video player.
 */
class VideoPortrait : VideoPlayerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("GetStartedVideoUrls", intent.getStringExtra("VIDEO_TO_DISPLAY2"))
        super.onCreate(savedInstanceState)
    }
}
