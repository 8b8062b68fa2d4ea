package com.garnetia.Services

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.PANIC_NOTIFICATION_ID
import java.io.File

/**
 * The emergency worker, in the foreground while it runs (notification 2 in its emergency state).
 * Extras: INTRUDER_SELFIE (wrong app-lock PINs) and DISMISSED_SELFIE (someone left ReturnMessage)
 * take a front-camera picture; PANIC_AUDIO_EC (panic notification) raises emergency mode and
 * records a voice note for the emergency contacts. Files go to files/emergency/.
 */
class EmergencyModeService1 : Service() {

    private lateinit var sharedPref: SharedPrefUtils
    private var recorder: MediaRecorder? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sharedPref = SharedPrefUtils(this)
        startForeground(PANIC_NOTIFICATION_ID, panicButtonNotification(sharedPref.isEmergencyModeOn()))
        if (intent?.getBooleanExtra(INTRUDER_SELFIE, false) == true) {
            takePicture("intruder")
        }
        // Pictures of whoever holds the phone in an emergency are for the emergency contacts.
        if (intent?.getBooleanExtra(DISMISSED_SELFIE, false) == true && sharedPref.getECPicturesAccess()) {
            takePicture("dismissed")
        }
        if (intent?.getBooleanExtra(PANIC_AUDIO_EC, false) == true) {
            if (!sharedPref.isEmergencyModeOn()) emergencyOn(this, "2")
            if (sharedPref.getECAudioAccess()) recordVoiceNote()
        }
        if (!sharedPref.isEmergencyModeOn() && recorder == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun outputFile(kind: String, extension: String): File {
        val dir = File(filesDir, "emergency").apply { mkdirs() }
        return File(dir, "${kind}_${System.currentTimeMillis()}.$extension")
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** One JPEG from the front camera (or the first camera), saved as `<kind>_<time>.jpg`. */
    @Suppress("DEPRECATION")
    private fun takePicture(kind: String) {
        if (!isGranted(Manifest.permission.CAMERA)) return
        try {
            var cameraId = 0
            val info = Camera.CameraInfo()
            for (id in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(id, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) cameraId = id
            }
            val camera = Camera.open(cameraId)
            camera.setPreviewTexture(SurfaceTexture(0))
            camera.startPreview()
            camera.takePicture(null, null) { data, cam ->
                outputFile(kind, "jpg").writeBytes(data ?: ByteArray(0))
                cam.stopPreview()
                cam.release()
            }
        } catch (e: Exception) {
        }
    }

    /** A voice note of VOICE_NOTE_MS, saved as `audio_<time>.m4a`. */
    @Suppress("DEPRECATION")
    private fun recordVoiceNote() {
        if (recorder != null || !isGranted(Manifest.permission.RECORD_AUDIO)) return
        try {
            val mediaRecorder = MediaRecorder()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(outputFile("audio", "m4a").absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            handler.postDelayed({ stopRecording() }, VOICE_NOTE_MS)
        } catch (e: Exception) {
            recorder = null
        }
    }

    private fun stopRecording() {
        try {
            recorder?.stop()
        } catch (e: Exception) {
        }
        recorder?.release()
        recorder = null
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        stopRecording()
        // The notification stays; emergencyOff puts it back in its normal state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        super.onDestroy()
    }

    companion object {
        const val INTRUDER_SELFIE = "INTRUDER_SELFIE"
        const val DISMISSED_SELFIE = "DISMISSED_SELFIE"
        const val PANIC_AUDIO_EC = "PANIC_AUDIO_EC"
        private const val VOICE_NOTE_MS = 30 * 1000L
    }
}
