package com.garnetia.reminder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.garnetia.activeprotection.ActivePermissionsActivity

/**
 * Tells the user that a permission the protection needs was revoked, and leads to the
 * permissions screen. MainActivity turns the protection features back on with any result.
 */
class RevokedPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revoked_permission)

        findViewById<Button>(R.id.btnRevokedGrant).setOnClickListener {
            startActivity(Intent(this, ActivePermissionsActivity::class.java))
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<Button>(R.id.btnRevokedLater).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
