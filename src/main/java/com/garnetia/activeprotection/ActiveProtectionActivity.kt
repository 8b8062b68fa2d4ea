/*
 * Shows the screen that introduces protection activation: it titles the toolbar, logs a view
 * event, offers an optional video, and lists the built-in permission entries. onCreate must
 * inflate the layout before any view lookup, and it fills the list last, through setDefaultData.
 * The list comes from a JSON literal that Gson parses in the companion object, is reordered so
 * required entries come first, and is bound to ActiveProtectionPrivacyPermissionsAdapter in a
 * vertical RecyclerView. The accept button opens ActivePermissionsActivity and finishes this
 * screen, and the toolbar's up arrow also finishes it. The only outside state read is
 * GetStartedActivity.isContinuousFlow and the video link stored in DBUtil.
 */
package com.garnetia.activeprotection

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garnetia.Adapters.ActiveProtectionPrivacyPermissionsAdapter
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.activeprotection.models.ActivePermissionListModel
import com.garnetia.db.DBUtil
import com.garnetia.videoplayer.VideoPlayerActivity

/**
 * Holds no fields of its own: everything it shows is rebuilt from the flag, the stored link and
 * the parsed JSON each time onCreate runs.
 */
class ActiveProtectionActivity : AppCompatActivity() {
    /**
     * Everything here runs on the main thread and depends on setContentView having run first,
     * because each findViewById below looks inside the inflated active_protection_activity layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.active_protection_activity)
        // Runs on every onCreate, so the event is logged again whenever the system recreates the
        // activity, for example after a configuration change such as rotation.
        firebaseAnalytics(this,"getstarted_s2_permissionlist_viewed")
        // The toolbar must be installed as the support action bar before supportActionBar is used
        // below; otherwise supportActionBar refers to the theme's bar, if any, or is null.
        setSupportActionBar(findViewById(R.id.toolbar))
        // The flag is read once, at creation: when true the step-numbered string is used, when
        // false the plain one, and a later change to the flag only shows after the activity is
        // recreated.
        val title : Int = if (GetStartedActivity.isContinuousFlow) {
            R.string.step_2_activate_protection
        } else {
            R.string.activate_protection
        }
        // Both this call and the next line set the same string resource, one by id and one as
        // resolved text, and the safe-call operator skips both if no action bar is present.
        supportActionBar?.setTitle(title)
        supportActionBar?.title = getString(title)
        // Shows the back arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The accept button is the only way forward from this screen into the permission flow.
        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            startActivity(
                Intent(this, ActivePermissionsActivity::class.java)
            )
            // Calling finish after startActivity removes this screen from the back stack, so
            // pressing back on the permissions screen does not return here.
            finish()
        }

        // isNullOrEmpty treats a missing link and a blank stored value alike; in both cases the
        // video row is left in whatever visibility the layout declares and gets no click listener.
        if (!DBUtil.getActiveProtectionVideoLink().isNullOrEmpty()) {
            // The row is looked up twice, once for the show helper and once to attach the
            // listener; both lookups return the same view.
            show(findViewById<LinearLayout>(R.id.llvideo))
            // The listener captures the activity, so each tap starts a new VideoPlayerActivity on
            // top of this one without finishing this screen.
            findViewById<LinearLayout>(R.id.llvideo).setOnClickListener {
                startActivity(
                    Intent(this,VideoPlayerActivity::class.java).apply {
                        // The link is read from DBUtil again at click time instead of reusing the
                        // value checked above, so whatever is stored at the moment of the tap is
                        // passed under the "GetStartedVideoUrls" key.
                        putExtra("GetStartedVideoUrls",DBUtil.getActiveProtectionVideoLink())
                    }
                )
            }
        }

        // Language code of the current locale; the result is not used
        ConfigurationCompat.getLocales(resources.configuration)[0].toString().slice(0..1)
        // Called last so the toolbar, button and video row are already set up when the list is
        // built.
        setDefaultData()

    }

    /**
     * Builds the permission list synchronously: it shows the progress bar, parses and sorts the
     * built-in entries, attaches a fresh adapter and layout manager, then hides the bar again in
     * the same call.
     */
    private fun setDefaultData() {
        // The show and hide calls both run within this one main-thread call, with the JSON parsing
        // and sorting between them.
        show(findViewById(R.id.sliderProgressBar))

        // Each call parses the JSON string anew, so the returned model and its entries are a new
        // object not shared with any other screen.
        val activePermissionListModel: ActivePermissionListModel = defaultPermissionList()
        // Required permissions come first
        activePermissionListModel.data = activePermissionListModel.data.sortedBy { !it.isRequired }
        // The adapter receives the sorted list, so its positions follow the sorted order and not
        // the rank field directly.
        val mAdapter = ActiveProtectionPrivacyPermissionsAdapter(this, activePermissionListModel.data)
        // LinearLayoutManager built from just a context lays items out vertically in normal order.
        findViewById<RecyclerView>(R.id.rvPermissions).layoutManager = LinearLayoutManager(this)
        // Setting the adapter after the layout manager lets the RecyclerView lay out the rows as
        // soon as both are present.
        findViewById<RecyclerView>(R.id.rvPermissions).adapter = mAdapter
        // Hides the bar that was shown at the start of this method, once the adapter is attached.
        hide(findViewById<ProgressBar>(R.id.sliderProgressBar))
    }

    /**
     * The companion makes defaultPermissionList callable without an instance. It parses a fixed
     * JSON literal into ActivePermissionListModel through a TypeToken. The array holds nine
     * entries with ranks 1 to 9 in array order, and every entry has isRequired true and
     * isSkippable false. Because sortedBy is stable and every key is false, the sort in
     * setDefaultData keeps the array order exactly: Accessibility stays first and Screen Overlay
     * last. An entry switched to isRequired false would get key true and move after all required
     * ones, with ties keeping their array order. Malformed JSON makes Gson throw during onCreate.
     */
    companion object {
        /** The built-in permission list; ActivePermissionsActivity pages through the same one. */
        fun defaultPermissionList(): ActivePermissionListModel = Gson().fromJson(
            "{\n" +
                    "  \"data\": [\n" +
                    "    {\n" +
                    "      \"name\": \"Accessibility Service \",\n" +
                    "      \"cta\": \"Enable Accessibility\",\n" +
                    "      \"permissionTag\": \"Accessibility\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 1,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"We do not change any settings without your permission, nor do we collect any accessibility data\",\n" +
                    "        \"errorMessage\": \"Required for Hammer Security to work for you\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"This permission allows Hammer to fool the intruder by displaying fake switched-off and locked modes on your phone screen, in order to track your device even if it's off.\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"Required to provide advanced security features such as Fake Shutdown and Lock Apps that helps Hammer enable the emergency mode and track device even if it's off\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_adb9fa49a5.jpeg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/2_a58d125477.jpeg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/3_94cddbc4a7.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/activate_aces_icon_744714753c.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Location\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"Location\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 2,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Select \\\"Allow all the time\\\" option to grant live location access.\",\n" +
                    "        \"errorMessage\": \"Requires “ALLOW ALL THE TIME” to proceed\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"Allows Hammer to accurately locate your device and assist with recovery tracking\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"To send live-location to your contacts when you're in trouble. Alternatively you can track your device via Hammer website\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_5d789b9b75.jpeg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/2_4519745631.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_location_f678454e83.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Camera\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"Camera\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 3,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Images can be accessed via Hammer website and a link to the same is shared with your emergency contacts. \",\n" +
                    "        \"errorMessage\": \"Requires “While using this app” to proceed\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"To capture intruder’s images in case of unauthorised access or on-demand via a trigger from Hammer’s website in case device is lost.\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"1. When emergency mode gets activated for Fake Shutdown, Fake Airplane Mode, Intruder Selfie, Panic Button and Lock Apps.\\n2. When you want to take images remotely via Hammer’s website\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_0782eaec57.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_camera_4eacbc49b0.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Microphone\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"Microphone\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 4,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Select \\\"Allow all the time\\\" to capture surrounding audio in case of emergency\",\n" +
                    "        \"errorMessage\": \"Requires “While using this app” to proceed\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"To detect suspicious sounds and activate audible alarms we require audio permission. Rest assured, audio is only accessed when necessary for security.\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"1. When emergency mode gets activated for Fake Shutdown, Fake Airplane Mode, Panic Button, App Lock features.\\n2. When you want to capture audio remotely via Hammer’s website.\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_3736c18a98.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_micro_f859a70790.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Device Admin\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"Device Admin\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 5,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Granting permission may remove the uninstall option. You can find the uninstall option in Hammer's settings if you need.\",\n" +
                    "        \"errorMessage\": \"Required for Hammer Security to work for you\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"To provide proactive protection against theft/unauthorized access by capturing and sharing photos\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"Required to capture images when emergency mode is activated for Intruder Selfie feature.\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_4f20ac2691.jpeg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/2_4e116e2c01.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_admin_dd09983302.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Read Notification\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"Read Notifications\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 6,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Find \\\"Hammer\\\" app in your app settings to grant this permission\",\n" +
                    "        \"errorMessage\": \"Required for Hammer Security to work for you\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"So that your emergency contacts can control your phone remotely during an emergency\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"Your Emergency Contacts can control your phone in emergencies by sending HS1 REAR CAMERA to request a rear camera picture\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_c740976c92.jpeg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/2_845dbfb4f7.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_readnotify_e357ec2ad5.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Send SMS\",\n" +
                    "      \"cta\": \"Grant Access\",\n" +
                    "      \"permissionTag\": \"SendSMS\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 7,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"\",\n" +
                    "        \"errorMessage\": \"\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"To send messages to your emergency contacts with all the relevant information\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use it?\",\n" +
                    "            \"description\": \"Hammer notifies your contacts as soon as your device goes into emergency mode via Fake shutdown or other features\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_cdb6edf497.jpeg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/sms_fee558e91e.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Scheduled Notifications\",\n" +
                    "      \"cta\": \"Enable Access\",\n" +
                    "      \"permissionTag\": \"Schedule Exact Alarm\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 8,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Required in Android 14 devices to set up automated alerts\",\n" +
                    "        \"errorMessage\": \"Required for Hammer Security to work for you\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"To set up automated alerts that keeps your security up to date\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use this permission?\",\n" +
                    "            \"description\": \"It will be used to remind you about network security scans, account extension and so on\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/1_bf58684529.jpg\",\n" +
                    "          \"https://strapi-media-primary.example/media-stage-s3/Screenshot_2024_02_28_17_10_45_82_fc704e6b13c4fb26bf5e411f75da84f2_a1121af8c0.jpg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_readnotify_e357ec2ad5.png\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"name\": \"Screen Overlay - Show Over Other Apps\",\n" +
                    "      \"cta\": \"Enable Access\",\n" +
                    "      \"permissionTag\": \"Screen Overlay\",\n" +
                    "      \"isSkippable\": false,\n" +
                    "      \"rank\": 9,\n" +
                    "      \"isRequired\": true,\n" +
                    "      \"descriptionPermissions\": {\n" +
                    "        \"disclaimer\": \"Required in Android 14 devices to set up automated alerts\",\n" +
                    "        \"errorMessage\": \"Required for Hammer Security to work for you\",\n" +
                    "        \"description\": [\n" +
                    "          {\n" +
                    "            \"title\": \"Why we need it?\",\n" +
                    "            \"description\": \"For OTP Protection to Work we would need the access for the Permission so that you are shown OTP on the screen whenever it is arrived\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"title\": \"How we use this permission?\",\n" +
                    "            \"description\": \"We use to get the ID for important message\u00a0like\u00a0OTPs in realtime\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"stepsImages\": {\n" +
                    "        \"images\": [\n" +
                    "          \"https://strapi-media-primary.example/display_over_other_app_menu.jpg\",\n" +
                    "          \"https://strapi-media-primary.example/display_over_other_app.jpg\"\n" +
                    "        ],\n" +
                    "        \"modelName\": \"Default\"\n" +
                    "      },\n" +
                    "      \"imageIcon\": \"https://strapi-media-secondary.example/strapi-image/a_readnotify_e357ec2ad5.png\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}",
            object : TypeToken<ActivePermissionListModel>() {}.type
        )
    }

    /**
     * Handles the toolbar's up arrow locally and leaves every other menu item to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the id the action bar reports for the arrow enabled by
        // setDisplayHomeAsUpEnabled.
        if (item.itemId == android.R.id.home) {
            // Finishing here returns to whatever screen lies below in the back stack, the same
            // result as the system back button.
            finish()
            // Returning true marks the event as consumed, so it is not passed further.
            return true
        }
        // Items this method does not handle go to the superclass, which reports them as unhandled
        // unless a fragment or parent consumes them.
        return super.onOptionsItemSelected(item)
    }
}
