/*
 * Shows a YouTube player whose video id comes from the GetStartedVideoUrls intent extra. The close
 * button only finishes the activity.
 */
package com.garnetia.videoplayer

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

open class VideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_player)
        val ivBack = findViewById<ImageView>(R.id.btnClose)
        ivBack.setOnClickListener { finish() }
        playVideo()
    }

    fun playVideo() {
        try {
            val ytPlayer = findViewById<View>(R.id.videoView) as YouTubePlayerView
            // Registering the view as a lifecycle observer lets the player follow the activity's
            // lifecycle, so it can release itself when the activity is destroyed.
            lifecycle.addObserver(ytPlayer)
            ytPlayer.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                // Loading waits for onReady because the player cannot take a video before then.
                // The extra is used as the video id and playback starts at 0 seconds; when the
                // extra is missing, the player stays empty.
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    if (this@VideoPlayerActivity.intent.extras != null &&
                        this@VideoPlayerActivity.intent.extras!!.getString("GetStartedVideoUrls") != null
                    ) {
                        val videoId =
                            this@VideoPlayerActivity.intent.extras!!.getString("GetStartedVideoUrls")!!
                        youTubePlayer.loadVideo(videoId, 0F)
                    }
                }
            })
        } catch (e: Exception) {
        }
    }

}
