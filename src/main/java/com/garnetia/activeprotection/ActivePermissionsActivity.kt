/*
 * Walks the user through the built-in permission list one pager page at a time, and finishes the
 * get-started "activate protection" step once every required entry is granted. The grant button
 * requests the permission of the current page. After onResume and after each permission result,
 * the screen re-checks the current page, may jump to the first page still missing its permission,
 * and refreshes the button. Completion takes two passes: the first pass only stores the entity
 * with the flag set through the view model. The screen closes with RESULT_OK once an entity whose
 * flag is already set reaches checkAllGranted.
 */
package com.garnetia.activeprotection

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.garnetia.Adapters.CurrentPermissionsAdapter
import com.garnetia.Permission.AppPermissions
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.activeprotection.models.ActivePermission
import com.garnetia.room.entity.GetStartedEntity

/**
 * "Activate protection": one page per permission of the built-in list (required ones first), with
 * the page's call to action asking for it. Once every required permission is granted, the
 * get-started step "activate protection" is marked done and the screen closes.
 */
class ActivePermissionsActivity : AppCompatActivity() {

    private val getStartedViewModel: GetStartedViewModel by lazy {
        ActivePermissionsViewModelProducer(this, null, null, null).invoke() as GetStartedViewModel
    }
    private lateinit var permissions: List<ActivePermission>
    private var getStartedEntity: GetStartedEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.active_permissions_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.activate_protection)
        firebaseAnalytics(this, "active_permissions_viewed")

        // This list must be filled and non-empty before onResume or the page listener runs,
        // because refresh, setButton and the next button all index into it by the pager position.
        permissions = ActiveProtectionActivity.defaultPermissionList().data
            .sortedWith(ActivePermissionRequiredComparator<ActivePermission>())
        val pager = findViewById<ViewPager>(R.id.permissionsViewPager)
        pager.adapter = CurrentPermissionsAdapter(permissions, this, this)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setButton()
        })

        findViewById<Button>(R.id.btnGrant).setOnClickListener {
            val permission = permissions[pager.currentItem]
            firebaseAnalytics(this, "click_active_permission", Bundle().apply { putString("permission", permission.permissionTag) })
            AppPermissions.request(this, permission.permissionTag)
        }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            // Wraps around. With 4 pages, pressing next on page 3 gives (3 + 1) % 4 = 0, back to
            // the first page.
            pager.currentItem = (pager.currentItem + 1) % permissions.size
        }

        // The entity can arrive after the permissions are already granted, so each delivery is
        // stored and the completion check runs again.
        getStartedViewModel.getStartedEntity.observe(this, ActivePermissionsObserverAdapter<GetStartedEntity> { entity ->
            getStartedEntity = entity
            checkAllGranted()
        })
        getStartedViewModel.fetchGetStartedEntity()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    /** After a grant: the first page still missing its permission comes up, then the done check. */
    private fun refresh() {
        val pager = findViewById<ViewPager>(R.id.permissionsViewPager)
        // The pager only moves when the current page is granted, so a page the user is still
        // working on stays in view. For [granted, missing, missing], indexOfFirst gives 1. When
        // nothing is missing it gives -1 and the pager stays.
        if (isGranted(permissions[pager.currentItem])) {
            val next = permissions.indexOfFirst { !isGranted(it) }
            if (next >= 0) pager.currentItem = next
        }
        setButton()
        checkAllGranted()
    }

    private fun setButton() {
        val permission = permissions[findViewById<ViewPager>(R.id.permissionsViewPager).currentItem]
        val button = findViewById<Button>(R.id.btnGrant)
        val granted = isGranted(permission)
        button.text = if (granted) getString(R.string.permission_granted) else permission.cta
        // A granted page gets a disabled button, so the same request can't be sent twice.
        button.isEnabled = !granted
    }

    private fun isGranted(permission: ActivePermission) = AppPermissions.isGranted(this, permission.permissionTag)

    /** All required permissions granted: the step is stored once; its stored state closes the screen. */
    private fun checkAllGranted() {
        // Optional permissions never block completion.
        if (!permissions.filter { it.isRequired }.all { isGranted(it) }) return
        // Nothing is stored or closed until the observer has delivered an entity.
        val entity = getStartedEntity ?: return
        if (entity.activateProtection) {
            setResult(RESULT_OK)
            finish()
        } else {
            getStartedViewModel.updateGetStartedDetails(entity.copy(activateProtection = true))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
