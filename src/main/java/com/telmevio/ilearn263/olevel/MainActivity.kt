/*
 * Hosts the app's single web-view screen and decides whether it may be shown, using account and
 * license state kept in the AccountPrefs and ActivationPrefs shared preferences. onCreate first
 * handles notification permission, starts OnlineStartupTask when a network with internet is up,
 * and then shows one of several dialogs or calls initWebView. Last, it passes the launch intent to
 * handleNotificationIntent. The web view and its buttons are lateinit and exist only after
 * initWebView has run, so loadUrl holds a URL in pendingUrl until they do.
 * handleNotificationIntent pulls a title, message and type out of push-notification extras through
 * a long chain of fallbacks and shows them with showNotification. Analytics sessions start through
 * StartSessionTask, and onDestroy ends the open one on the IO dispatcher.
 */
package com.telmevio.ilearn263.olevel

import app.analytics.sync.AnalyticsService
import analytics.EndSessionTask
import analytics.StartSessionTask

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.login.NotificationPermissionLogger

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.activation.ActivationPrefs

import navigation.MainBackPressedCallback

import app.messaging.NotificationManager2

import org.json.JSONException
import org.json.JSONObject

import permission.PermissionRequestListener

import app.login.ContinueDialogListener
import app.login.DebugMenuListener
import app.login.DebugLongClickListener
import app.login.DialogButtonListener
import app.login.DialogClickListener
import app.login.FileDownloadListener
import app.login.LicenseDialogClickListener
import app.login.LicenseDialogListener
import app.login.AlertDialogCoroutine
import app.login.MainWebViewClient
import ui.OnlineStartupTask
import app.login.PermissionResultHandler
import app.login.ProgressChromeClient
import app.login.RegistrationSubmitListener
import app.login.WebAppBridge
import app.login.WebViewNavigationListener

/**
 * Many listener and task objects are given this activity, together with an integer or a dialog, so
 * the fields below are public for them to reach. Which action each integer selects is defined by
 * those classes, not here.
 */
class MainActivity : ComponentActivity() {

    /**
     * This field and the five below it are assigned only in initWebView. Reading any of them
     * before that throws UninitializedPropertyAccessException, which is why loadUrl checks
     * webView.isInitialized first.
     */
    lateinit var webView: WebView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var backButton: Button
    lateinit var homeButton: Button
    lateinit var exitButton: Button
    lateinit var loadingProgressBar: ProgressBar
    /**
     * Assigned from the getInstance singletons in onCreate before anything else uses them.
     * onDestroy reads analyticsService without checking, so it depends on onCreate having reached
     * that line.
     */
    lateinit var analyticsService: AnalyticsService
    lateinit var notificationManager: NotificationManager2
    /**
     * A URL requested before the web view existed. initWebView loads it instead of the default
     * asset page and then clears it, so it is used at most once.
     */
    var pendingUrl: String? = null
    /**
     * Built once in onCreate and never shown here. Other code reaches it through the companion
     * getProgressDialog, and onDestroy dismisses it. It stays null until onCreate has run.
     */
    var progressDialog: AlertDialog? = null

    /**
     * registerForActivityResult must be called before the activity reaches STARTED. Registering in
     * a property initializer meets that, because it runs during construction. The result goes to
     * PermissionResultHandler with the integer 1.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionResultHandler(this, 1)
    )

    /**
     * The same contract as permissionLauncher, but its result reaches PermissionResultHandler with
     * the integer 2 instead of 1.
     */
    val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionResultHandler(this, 2)
    )

    /**
     * Order matters here. The singletons are set first because the permission branch reads
     * notificationManager.context. The gate dialogs come next, and the notification intent is
     * handled after them so its dialog is shown on top of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initWebView, which may run later in this method, looks up
        // the web view and buttons with findViewById.
        setContentView(R.layout.activity_main)
        analyticsService = AnalyticsService.getInstance(this)
        notificationManager = NotificationManager2.getInstance(this)
        
        // Initialize progress dialog
        val builder = AlertDialog.Builder(this)
        // Inflated with a null parent because the dialog, not the activity, becomes the view's
        // parent once setView attaches it.
        val progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null)
        builder.setView(progressView)
        // Not cancelable, so back or an outside touch can't close it; only code that calls dismiss
        // can.
        builder.setCancelable(false)
        // Only created here. Showing it is left to whichever code obtains it through
        // getProgressDialog.
        progressDialog = builder.create()
        
        // Request notification permission on Android 13 and above
        val onPermissionResult = NotificationPermissionLogger.INSTANCE
        // Below API 33 there is no runtime notification permission, so the else branch reports it
        // as granted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An already granted permission skips all UI and goes straight to the callback with
            // true.
            if (ContextCompat.checkSelfPermission(notificationManager.context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                onPermissionResult.invoke(true)
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                NotificationManager2.requestPostNotificationPermission(this, permissionLauncher, onPermissionResult)
            } else {
                // Wrapped so that the dialog's Continue button can start the same request later,
                // with the same launcher and callback.
                val requestPermission = PermissionRequestListener(notificationManager, this, permissionLauncher, onPermissionResult, 1)
                val rationaleBuilder = AlertDialog.Builder(this)
                rationaleBuilder.setTitle("Notification Permission")
                rationaleBuilder.setMessage("StudyApp needs notification permission to keep you updated about new content and license status.")
                // Cancel gets its own listener, so declining here does not launch the permission
                // request.
                rationaleBuilder.setPositiveButton("Continue", ContinueDialogListener(requestPermission, 1))
                rationaleBuilder.setNegativeButton("Cancel", DialogClickListener(1))
                rationaleBuilder.show()
            }
        } else {
            // Reports the permission as granted on older SDKs so the callback runs on every path.
            onPermissionResult.invoke(true)
        }
        
        // Start the online startup task when an internet connection is available
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null when there is no default network. In that case OnlineStartupTask
        // is not launched at all, and nothing in this activity retries it later.
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // A network counts only if it claims internet capability. A connected network without
            // that capability also skips the task.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Launched in lifecycleScope, so the task is cancelled when the activity is
                // destroyed.
                lifecycleScope.launch(block = OnlineStartupTask(this))
            }
        }

        // First gate: without isAccountCreated set to true, only the account-choice dialog is
        // shown. The license is not checked, and no notification channel is created on this path.
        if (!getSharedPreferences("AccountPrefs", MODE_PRIVATE).getBoolean("isAccountCreated", false)) {
            showAccountChoiceDialog()
        } else if (getSharedPreferences("ActivationPrefs", MODE_PRIVATE).contains("isActivated")) {
            val activationPrefs = getSharedPreferences("ActivationPrefs", MODE_PRIVATE)
            // The license is valid only if isActivated is true and expiryDate parses to a moment
            // after now. A missing expiryDate turns the chain into null, and null == true is
            // false, so the license is treated as invalid.
            val isLicenseValid = activationPrefs.getBoolean("isActivated", false) &&
                activationPrefs.getString("expiryDate", null)
                    ?.let { ActivationPrefs.DATE_FORMAT.parse(it) }
                    ?.after(Date()) == true
            if (isLicenseValid) {
                // The number of days itself comes from ActivationPrefs.getDaysRemaining.
                val daysRemaining = ActivationPrefs.getDaysRemaining(this)
                // At 30 days or fewer the reminder is shown and initWebView is not called in this
                // method. For example, 30 shows the reminder and 31 loads the web view directly.
                if (daysRemaining <= 30) {
                    showRenewalReminder(daysRemaining)
                } else {
                    initWebView()
                }
            } else {
                showLicenseExpiredDialog()
            }
            // Runs for both valid and invalid licenses. Users on the account-choice or welcome
            // path get a channel only later, for example through showActivationResult.
            notificationManager.createNotificationChannel()
        } else {
            // Account exists but no activation state has been stored yet
            showWelcomeDialog()
        }
        
        // Handle notification intent after setup is complete, once: not again when the activity
        // is recreated or relaunched from recents with the same intent
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) handleNotificationIntent(intent)

        // Registered with this activity as lifecycle owner, so the callback is removed
        // automatically when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, MainBackPressedCallback(this))
    }

    /**
     * Ends the analytics session that belongs to this activity instance and clears the service's
     * session fields, so a later StartSessionTask begins from a clean state.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A local copy keeps the launched task bound to this session even after the fields are set
        // to null just below.
        val service = analyticsService
        val session = service.currentSession
        if (session != null) {
            // A new CoroutineScope is used rather than lifecycleScope, because lifecycleScope is
            // cancelled during destroy and would stop the end-of-session work.
            CoroutineScope(Dispatchers.IO).launch(block = EndSessionTask(service, session))
        }
        // Cleared straight away on the main thread; the launched task already holds its own
        // reference to the session.
        service.currentSession = null
        service.sessionStartTime = null
        progressDialog?.dismiss()
    }

    /**
     * Binds the views, configures the web view and loads the first page. Each call reassigns every
     * view field and listener, and loads a page again.
     */
    fun initWebView() {
        webView = findViewById(R.id.webview)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        backButton = findViewById(R.id.back_button)
        homeButton = findViewById(R.id.home_button)
        exitButton = findViewById(R.id.exit_button)
        loadingProgressBar = findViewById(R.id.loading_progress_bar)

        // A long press on exit is handled separately from the normal click listener, which is set
        // further down.
        exitButton.setOnLongClickListener(DebugLongClickListener(this))

        // Several settings here are assigned more than once. In each case the last assignment is
        // the one in effect, so reading the final values is what counts.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            blockNetworkImage = false
            loadsImagesAutomatically = true
            
            // Storage, file access and encoding
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // JELLY_BEAN is below any SDK that supports the other calls in this file, so in
                // practice these four settings are always applied.
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                defaultTextEncodingName = "UTF-8"
            }
            
            // Set mixed content policy
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Overridden below: mixedContentMode is set again to
                // MIXED_CONTENT_COMPATIBILITY_MODE, and that later value is the one the web view
                // uses.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            
            // domStorageEnabled and databaseEnabled are repeated here with the same values as
            // above, so they do not change the result.
            domStorageEnabled = true
            databaseEnabled = true
            // Media won't start playing on its own until the user interacts with the page.
            mediaPlaybackRequiresUserGesture = true
            
            // Set zoom settings
            setSupportZoom(true)
            // Pinch zoom works, but displayZoomControls set to false hides the on-screen zoom
            // buttons.
            builtInZoomControls = true
            displayZoomControls = false
            
            // Security settings for file access
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Stops scripts running in a file: URL page from reading other files or other
                // origins. The bundled asset pages are still loaded as file: URLs.
                setAllowFileAccessFromFileURLs(false)
                setAllowUniversalAccessFromFileURLs(false)
            }
            
            // Disable saving form data before Android 8.0
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                // Applied only below API 26. saveFormData has no effect from Android 8.0 onwards.
                saveFormData = false
            }
            setGeolocationEnabled(false)
            
            // Allow passive mixed content such as images and media; scripts stay blocked
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The final mixed content mode, because it is assigned after the NEVER_ALLOW
                // setting above.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            
            // Enable file and content access
            allowFileAccess = true
            // Set again regardless of SDK, so file and content access end up enabled on every
            // version.
            allowContentAccess = true
        }

        // Enable hardware acceleration
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // Page-load callbacks from the web view go to MainWebViewClient, which is given this
        // activity.
        webView.webViewClient = MainWebViewClient(this)

        // Enable support for multiple windows
        webView.settings.apply {
            // Multiple-window support is set together with letting JavaScript open windows without
            // a user gesture. Handling those new windows is up to the chrome client set below.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // The integer argument is the only thing that differs between this use of
        // PermissionResultHandler and the two launchers above, which pass 1 and 2.
        swipeRefreshLayout.setOnRefreshListener(PermissionResultHandler(this, 0))

        // Add JavaScript interface
        webView.addJavascriptInterface(WebAppBridge(this), "Android")

        // Example: the privacy-policy menu item calls loadUrl before any web view exists. loadUrl
        // stores that URL here, then initWebView loads it instead of the asset index page.
        val handledUrl = pendingUrl
        if (handledUrl != null) {
            webView.loadUrl(handledUrl)
            // Cleared after loading so that a later initWebView call does not reload the same URL.
            pendingUrl = null
        } else {
            // Unactivated users get the trial folder and activated users get the full index. The
            // choice is left to ActivationPrefs.isActivated.
            val url = if (!ActivationPrefs.isActivated(this)) {
                "file:///android_asset/trial/index.html"
            } else {
                "file:///android_asset/index.html"
            }
            webView.loadUrl(url)
        }

        // The three buttons share one listener class, and the integers 0, 1 and 2 select the
        // action.
        backButton.setOnClickListener(WebViewNavigationListener(this, 0))
        homeButton.setOnClickListener(WebViewNavigationListener(this, 1))
        exitButton.setOnClickListener(WebViewNavigationListener(this, 2))

        // Set after the first loadUrl, so progress callbacks for that first load reach
        // ProgressChromeClient only if it is attached before the load starts sending them.
        webView.webChromeClient = ProgressChromeClient(this)
        
        // Handle downloads
        webView.setDownloadListener(FileDownloadListener(this))
    }

    /**
     * Shows the trial page regardless of activation state or any pending URL, and starts an
     * analytics session.
     */
    fun startTrial() {
        // initWebView may already have loaded pendingUrl or the full index. The explicit load
        // below replaces either of them with the trial page.
        initWebView() // Initialize WebView for trial mode
        // Started on a new IO scope, not lifecycleScope, so the task is not cancelled when this
        // activity is destroyed.
        CoroutineScope(Dispatchers.IO).launch(block = StartSessionTask(analyticsService, true))
        // Ensure the trial is loaded
        webView.loadUrl("file:///android_asset/trial/index.html")
    }

    /**
     * The single entry point for in-app navigation. It is safe to call before the web view exists,
     * because it then hands the URL to initWebView through pendingUrl.
     */
    fun loadUrl(url: String) {
        if (::webView.isInitialized) {
            webView.loadUrl(url)
        } else {
            // Must be set before initWebView runs, because that method reads and clears it while
            // choosing the first page.
            pendingUrl = url
            initWebView()
        }
    }

    /** Opens the URL outside the app, in whatever handles it. loadUrl is the in-app one. */
    fun openUrl(url: String) {
        // Has no try/catch, so a URL that no installed activity can handle makes startActivity
        // throw ActivityNotFoundException.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Cancel on the login dialog goes back to the account choice. */
    fun onLoginCancelled() {
        // Reopens the first gate dialog; the account state is not changed.
        showAccountChoiceDialog()
    }

    /**
     * The first gate dialog, shown until an account exists. Its three buttons pass the dialog to
     * DialogButtonListener with the actions 6, 7 and 8, so that class can close the dialog.
     */
    fun showAccountChoiceDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_account_choice, null)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create().apply {
            // Not cancelable: back or an outside touch won't close it, so the user has to pick one
            // of the three buttons.
            setCancelable(false)
        }

        val createAccountButton = dialogView.findViewById<Button>(R.id.create_account_button)
        val loginButton = dialogView.findViewById<Button>(R.id.login_button)
        val exitButton = dialogView.findViewById<Button>(R.id.exit_button)

        createAccountButton.setOnClickListener(DialogButtonListener(dialog, this, 6))
        loginButton.setOnClickListener(DialogButtonListener(dialog, this, 7))
        exitButton.setOnClickListener(DialogButtonListener(dialog, this, 8))

        dialog.show()
    }

    /**
     * Collects the registration fields. The input views are passed directly to
     * RegistrationSubmitListener, which reads them when create is tapped.
     */
    fun showCreateAccountDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_account, null)
        dialogBuilder.setView(dialogView)

        val nameInput = dialogView.findViewById<EditText>(R.id.name_input)
        val phoneInput = dialogView.findViewById<EditText>(R.id.phone_input)
        val schoolInput = dialogView.findViewById<EditText>(R.id.school_input)
        val cityInput = dialogView.findViewById<EditText>(R.id.city_input)
        val levelSpinner = dialogView.findViewById<Spinner>(R.id.level_spinner)
        val referenceInput = dialogView.findViewById<EditText>(R.id.reference_input)
        val createAccountButton = dialogView.findViewById<Button>(R.id.create_account_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        // The spinner's choices; the first entry, Form 1, is selected by default.
        val levels = arrayOf("Form 1", "Form 2", "Form 3", "Form 4")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, levels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        levelSpinner.adapter = adapter

        val dialog = dialogBuilder.create().apply {
            setCancelable(false)
        }

        // Gets the field views rather than their text, so it reads the values at tap time, not at
        // the moment the dialog is built.
        createAccountButton.setOnClickListener(
            RegistrationSubmitListener(
                nameInput, phoneInput, schoolInput, cityInput,
                levelSpinner, referenceInput, this, dialog
            )
        )

        // Action 12 closes this dialog. What comes after it is decided by DialogButtonListener.
        cancelButton.setOnClickListener(DialogButtonListener(dialog, this, 12))

        dialog.show()
    }

    /**
     * Shown when an account exists but ActivationPrefs has no isActivated key yet. It offers
     * buying, entering a key, or continuing for free (actions 3, 4 and 5).
     */
    fun showWelcomeDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_welcome, null)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create().apply {
            setCancelable(false)
        }

        val buyLicenseButton = dialogView.findViewById<Button>(R.id.buy_license_button)
        val enterLicenseButton = dialogView.findViewById<Button>(R.id.enter_license_button)
        val continueFreeButton = dialogView.findViewById<Button>(R.id.continue_free_button)

        buyLicenseButton.setOnClickListener(DialogButtonListener(dialog, this, 3))
        enterLicenseButton.setOnClickListener(DialogButtonListener(dialog, this, 4))
        continueFreeButton.setOnClickListener(DialogButtonListener(dialog, this, 5))

        dialog.show()
    }

    /**
     * The license-key entry dialog. Activation is passed to LicenseDialogClickListener along with
     * the key field, so the key is read when the button is tapped.
     */
    fun showLicenseDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_license, null)
        dialogBuilder.setView(dialogView)

        val keyInput = dialogView.findViewById<EditText>(R.id.license_key_input)
        val buyLicenseButton = dialogView.findViewById<Button>(R.id.buy_license_button)
        val trialButton = dialogView.findViewById<Button>(R.id.trial_version_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)
        val activateButton = dialogView.findViewById<Button>(R.id.activate_button)

        val dialog = dialogBuilder.create().apply {
            setCancelable(false)
        }

        // Action 9 here, compared with 3 in the welcome dialog. The buy buttons in the different
        // dialogs are kept apart by their action numbers.
        buyLicenseButton.setOnClickListener(DialogButtonListener(dialog, this, 9))
        
        // The trial button uses another DialogButtonListener constructor, which takes the activity
        // first and has no action number.
        trialButton.setOnClickListener(DialogButtonListener(this, dialog))

        activateButton.setOnClickListener(LicenseDialogClickListener(keyInput, this, dialog, 0))

        // Action 11 closes this dialog. Other dialogs use their own numbers for their cancel or
        // exit buttons.
        cancelButton.setOnClickListener(DialogButtonListener(dialog, this, 11))

        dialog.show()
    }

    /**
     * daysRemaining appears as given in the message, so with 12 it reads "Your license will expire
     * in 12 days".
     */
    fun showRenewalReminder(daysRemaining: Long) {
        AlertDialog.Builder(this).apply {
            setTitle("License Renewal Reminder")
            setMessage("Your license will expire in $daysRemaining days. Would you like to renew now?")
            // Renew and Later both use DebugMenuListener, with 0 and 1 selecting the action.
            setPositiveButton("Renew", DebugMenuListener(this@MainActivity, 0))
            setNegativeButton("Later", DebugMenuListener(this@MainActivity, 1))
            // Not cancelable, so the reminder closes only through Renew or Later; onCreate leaves
            // any further step to those two buttons.
            setCancelable(false)
        }.show()
    }

    /**
     * Shows a title and message with a Dismiss button, and passes onDismiss to that button's
     * listener. If building or showing the dialog throws, the error is shown as a long toast
     * instead.
     */
    fun showNotification(title: String?, message: String?, onDismiss: NotificationPermissionLogger) {
        try {
            val dialog = AlertDialog.Builder(this).apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton("Dismiss", ContinueDialogListener(onDismiss, 0))
                // Unlike the gate dialogs, this one can be closed with back or an outside touch.
                // In that case the Dismiss listener does not run.
                setCancelable(true)
            }
            dialog.create().show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error showing notification: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A non-null message is shown as given and none of the code below runs. The success side
     * effects happen only when message is null and isSuccess is true.
     */
    fun showActivationResult(message: String?, isSuccess: Boolean) {
        val displayMessage = message ?: if (isSuccess) {
            // Example: with message null and isSuccess true, a session starts, the channel is
            // created, and "Activation successful!" is shown. With message "Key expired" and
            // isSuccess true, none of this runs.
            CoroutineScope(Dispatchers.IO).launch(block = StartSessionTask(analyticsService, false))
            notificationManager.createNotificationChannel()
            "Activation successful!"
        } else {
            "Invalid License"
        }

        AlertDialog.Builder(this).apply {
            setMessage(displayMessage)
            // The OK button's listener also receives isSuccess, so one listener class handles both
            // outcomes.
            setPositiveButton("OK", LicenseDialogListener(this@MainActivity, isSuccess))
            if (!isSuccess) {
                // Only failures get the extra Buy License button, which uses DebugMenuListener
                // action 3.
                setNegativeButton("Buy License", DebugMenuListener(this@MainActivity, 3))
            }
            setCancelable(false)
        }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu comes from the main_menu resource. Returning true is what makes it appear.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_privacy_policy -> {
                // Goes through loadUrl, so it works even while a gate dialog is up and the web
                // view has not been built; the URL is then held in pendingUrl.
                loadUrl("https://studyapp.example/policies/privacy-policy.html")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Handle intents delivered while the activity is already running
    override fun onNewIntent(intent: Intent) {
        // Passes every new intent to the handler. Unlike the launch intent in onCreate, there is
        // no history-flag or saved-state check here.
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }
    
    // Handle notification intent
    fun handleNotificationIntent(intent: Intent) {
        // Check if the intent has extras
        val extras = intent.extras ?: return
        // An intent with an extras Bundle that holds no keys returns here, the same as an intent
        // with no extras.
        if (extras.isEmpty) {
            return
        }

        // Log the intent action to help with debugging
        Log.d("NotificationDebug", "Handling notification intent: ${intent.action}")
        
        // Log all extras for debugging
        val extrasDebug = StringBuilder("All intent extras:\n")
        // Every non-empty extras Bundle is logged, before the check for notification keys further
        // down.
        for (key in extras.keySet()) {
            // getString is tried first; the other typed getters run only if an earlier call
            // throws. A key that is present but fails every getter is logged as "unknown type".
            val value = try {
                when {
                    extras.containsKey(key) -> {
                        try {
                            extras.getString(key)
                        } catch (e: Exception) {
                            try {
                                extras.getInt(key).toString()
                            } catch (e: Exception) {
                                try {
                                    extras.getBoolean(key).toString()
                                } catch (e: Exception) {
                                    try {
                                        extras.getFloat(key).toString()
                                    } catch (e: Exception) {
                                        try {
                                            extras.getLong(key).toString()
                                        } catch (e: Exception) {
                                            try {
                                                extras.getDouble(key).toString()
                                            } catch (e: Exception) {
                                                "unknown type"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> "null"
                }
            } catch (e: Exception) {
                "[Error: ${e.message}]"
            }
            extrasDebug.append("  $key = $value\n")
        }
        // Logs the full key/value list as a single entry.
        Log.d("NotificationDebug", extrasDebug.toString())
        
        // Only handle intents that carry notification extras or the notification click action
        val isNotificationIntent = extras.containsKey("google.message_id") || 
                                  extras.containsKey("notification_type") || 
                                  extras.containsKey("gcm.notification.e") ||
                                  extras.containsKey("from") ||
                                  extras.containsKey("gcm.n.analytics_data") ||
                                  intent.action == "com.telmevio.ilearn263.olevel.NOTIFICATION_CLICKED"
        // The check passes on any one of the listed keys or the click action. An extras Bundle
        // with only a "from" key counts, while one that holds only unrelated keys returns after
        // the logging above.
        if (!isNotificationIntent) {
            return
        }

        // Read once and used by the title, message and type fallbacks below. It is null when the
        // key is absent.
        val analyticsData = extras.getBundle("gcm.n.analytics_data")
        // Log the analytics data bundle if available
        if (analyticsData != null) {
            // Logged only, using string values. Any other kind of value is written as a
            // placeholder.
            val analyticsDebug = StringBuilder("Analytics data bundle contents:\n")
            for (key in analyticsData.keySet()) {
                val value = try {
                    when {
                        analyticsData.containsKey(key) -> {
                            try {
                                analyticsData.getString(key) ?: "non-string value"
                            } catch (e: Exception) {
                                "complex value type"
                            }
                        }
                        else -> "null"
                    }
                } catch (e: Exception) {
                    "[Error: ${e.message}]"
                }
                analyticsDebug.append("  $key = $value\n")
            }
            Log.d("NotificationDebug", analyticsDebug.toString())
        }

        // Get notification details using multiple fallback methods
        var title: String? = try {
            // Title lookup order: the "title" extra, then google.c.a.c_l in the analytics bundle,
            // then gcm.notification.title and google.c.a.c_l in the root extras, and last the
            // fixed default.
            extras.getString("title")
        } catch (e: Exception) {
            Log.e("NotificationDebug", "Error getting title: ${e.message}")
            null
        }
        
        // If title not found, try google.c.a.c_l from analytics data
        if (title == null && analyticsData != null) {
            try {
                // This assignment may leave title null again, and the next block then tries the
                // root extras.
                title = analyticsData.getString("google.c.a.c_l")
            } catch (e: Exception) {
                Log.e("NotificationDebug", "Error getting google.c.a.c_l: ${e.message}")
            }
        }
        
        // If still no title, try alternative keys
        if (title == null) {
            // Checked in list order, and the first non-null value wins.
            val possibleTitleKeys = listOf(
                "gcm.notification.title",
                "google.c.a.c_l"
            )
            
            // Try the extras bundle
            for (key in possibleTitleKeys) {
                try {
                    val extractedTitle = extras.getString(key)
                    if (extractedTitle != null) {
                        title = extractedTitle
                        Log.d("NotificationDebug", "Found title in key: $key = $title")
                        break
                    }
                } catch (e: Exception) {
                    Log.e("NotificationDebug", "Error getting $key: ${e.message}")
                }
            }
        }
        
        // If still no title found, use default
        if (title == null) {
            // The default doubles as a marker. The saved-backup step and the final message default
            // both compare title with this string to tell whether a real title was found.
            title = "StudyApp Notification"
        }
        // Each message step below runs only while message is still null, so the first source that
        // yields a value wins. Those sources are the extras, a saved backup, the analytics bundle,
        // JSON strings, common keys and nested bundles, with a default last.
        var message: String? = null
        
        // Try multiple approaches to get the message
        try {
            // First check the 'message' key directly
            message = extras.getString("message")
            // Checked before anything else, so a direct "message" extra beats every other source.
            if (message != null) {
                Log.d("NotificationDebug", "Found message in 'message' key: $message")
            }
        } catch (e: Exception) {
            Log.e("NotificationDebug", "Error getting message: ${e.message}")
        }
        
        // Check for notification_id to retrieve from SharedPreferences if needed
        if (message == null) {
            // The notification_id selects a saved copy of the notification in the
            // NOTIFICATION_BACKUP preferences.
            val notificationId = try {
                extras.getString("notification_id")
            } catch (e: Exception) {
                null
            }
            
            if (notificationId != null) {
                try {
                    val prefs = getSharedPreferences("NOTIFICATION_BACKUP", MODE_PRIVATE)
                    // The key is built as "notification_" plus the id, so an id of 42 reads
                    // notification_42.
                    val savedNotification = prefs.getString("notification_$notificationId", null)
                    
                    if (savedNotification != null) {
                        // If the saved text isn't valid JSON this throws JSONException, and the
                        // outer catch logs it, leaving message unchanged.
                        val json = JSONObject(savedNotification)
                        // optString returns an empty string, not null, when the saved object has
                        // no message field.
                        message = json.optString("message")
                        
                        // Also try to get title from saved data
                        try {
                            // The saved title replaces the title only while it is still the
                            // default, so a title found in the extras always wins over the backup.
                            if (message != null && title == "StudyApp Notification") {
                                // Only update title if we have a message and found a better title
                                val savedTitle = json.optString("title")
                                // An empty or missing saved title leaves the title unchanged.
                                if (savedTitle.isNotEmpty()) {
                                    title = savedTitle
                                    Log.d("NotificationDebug", "Updated title from SharedPreferences: $title")
                                }
                            }
                            Log.d("NotificationDebug", "Found message in SharedPreferences backup: $message")
                        } catch (e: Exception) {
                            Log.e("NotificationDebug", "Error retrieving from SharedPreferences: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NotificationDebug", "Error retrieving from SharedPreferences: ${e.message}")
                }
            }
        }
        
        // Try alternative keys if still no message
        if (message == null) {
            // Firebase-style body key in the root extras; the analytics bundle is tried only if
            // this yields nothing.
            try {
                // Try gcm.notification.body first
                message = extras.getString("gcm.notification.body")
            } catch (e: Exception) {
                Log.e("NotificationDebug", "Error getting gcm.notification.body: ${e.message}")
            }
            
            // Try analytics data
            if (message == null && analyticsData != null) {
                try {
                    // Inner try: a failure on this single key is logged, and the list of other
                    // keys below is still tried.
                    try {
                        message = analyticsData.getString("google.c.a.m")
                    } catch (e: Exception) {
                        Log.e("NotificationDebug", "Error getting google.c.a.m: ${e.message}")
                    }
                    
                    // Check various keys in analytics data
                    if (message == null) {
                        // Checked in order inside the analytics bundle; the first non-null value
                        // ends the loop.
                        val possibleKeys = listOf(
                            "m",
                            "alert",
                            "google.c.a.c_b",
                            "gcm.notification.body",
                            "body",
                            "text",
                            "message"
                        )
                        
                        // A key that throws is logged and skipped, and the loop moves on to the
                        // next key.
                        for (key in possibleKeys) {
                            try {
                                val value = analyticsData.getString(key)
                                if (value != null) {
                                    message = value
                                    Log.d("NotificationDebug", "Found message in analytics data key: $key = $message")
                                    break
                                }
                            } catch (e: Exception) {
                                Log.e("NotificationDebug", "Error getting $key: ${e.message}")
                            }
                        }
                    }
                    
                    // If still no message and the title mentions a test, use a test message
                    // when any extras key refers to FCM or a notification
                    if (message == null && title!!.lowercase().contains("test")) {
                        // title is non-null here because it was given the default above, so the !!
                        // can't fail.
                        val testMessages = listOf("Testing FCM", "Test message", "FCM Test")
                        
                        // The condition doesn't depend on testMessage. When any extras key
                        // contains "fcm" or "notification", the first entry, "Testing FCM", is
                        // used and the loop stops.
                        for (testMessage in testMessages) {
                            // The match is case-sensitive and uses contains, so
                            // "notification_type" matches but "FCM_id" does not.
                            if (extras.keySet().any { key -> key.contains("fcm") || key.contains("notification") }) {
                                Log.d("NotificationDebug", "Using test message for FCM test: $testMessage")
                                message = testMessage
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NotificationDebug", "Error extracting message from analytics data: ${e.message}")
                }
                
                // Runs even if the block above failed with an exception, as long as message is
                // still null.
                if (message == null) {
                    try {
                        // Try to get notification message from notification bundle if present
                        val notification = analyticsData.getBundle("notification")
                        // Only a Bundle stored under "notification" in the analytics data is
                        // checked here, with just its body key.
                        if (notification != null) {
                            Log.d("NotificationDebug", "Found notification bundle in analytics data")
                            try {
                                message = notification.getString("body")
                                if (message != null) {
                                    Log.d("NotificationDebug", "Found message in notification.body: $message")
                                }
                            } catch (e: Exception) {
                                Log.e("NotificationDebug", "Error getting body from notification bundle: ${e.message}")
                            }
                        }
                        
                        // Look through every nested bundle; a later match replaces an earlier one
                        if (message == null) {
                            // Collects the keys whose values are Bundles. Keys that throw while
                            // being checked are left out.
                            val nestedBundleKeys = analyticsData.keySet().filter { key ->
                                try {
                                    analyticsData.getBundle(key) != null
                                } catch (e: Exception) {
                                    false
                                }
                            }
                            
                            // No break: every nested bundle is searched, so if two of them hold a
                            // body, the one iterated last is the one kept.
                            for (key in nestedBundleKeys) {
                                try {
                                    val nestedBundle = analyticsData.getBundle(key)
                                    Log.d("NotificationDebug", "Found nested bundle: $key")
                                    
                                    try {
                                        // Try to get body from this bundle
                                        val foundBody = nestedBundle?.getString("body") ?: 
                                                       nestedBundle?.getString("message") ?: 
                                                       nestedBundle?.getString("text") ?: 
                                                       nestedBundle?.getString("alert")
                                        
                                        // Within one bundle the order is body, message, text,
                                        // alert. continue skips that bundle's own notification
                                        // sub-bundle once a value is found.
                                        if (foundBody != null) {
                                            message = foundBody
                                            Log.d("NotificationDebug", "Found message in nested bundle: $message")
                                            continue
                                        }
                                        
                                        // Check for nested notification bundle
                                        val nestedNotification = nestedBundle?.getBundle("notification")
                                        // Checked only when the nested bundle itself has none of
                                        // the four keys.
                                        if (nestedNotification != null) {
                                            try {
                                                val foundNestedBody = nestedNotification.getString("body")
                                                if (foundNestedBody != null) {
                                                    message = foundNestedBody
                                                    Log.d("NotificationDebug", "Found message in nested notification.body: $message")
                                                }
                                            } catch (e: Exception) {
                                                Log.e("NotificationDebug", "Error getting body from nested notification bundle: ${e.message}")
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.e("NotificationDebug", "Error extracting message from nested bundle: ${e.message}")
                                    }
                                } catch (e: Exception) {
                                    Log.e("NotificationDebug", "Error checking nested bundle for key $key: ${e.message}")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("NotificationDebug", "Error checking nested bundles: ${e.message}")
                    }
                }
            }
        }
        
        // If message is still null, look for JSON string values in the extras
        if (message == null) {
            // Scans every root extra for a string that looks like a JSON object. The loop doesn't
            // break, so a later JSON match overwrites an earlier one.
            for (key in extras.keySet()) {
                try {
                    // Only values that start with "{" and end with "}" are parsed. Any other
                    // string is skipped without logging.
                    val value = extras.getString(key)
                    
                    // Check if this value might be JSON with a body field
                    if (value != null && value.startsWith("{") && value.endsWith("}")) {
                        // Field precedence within one object is body, message, text, alert, and
                        // then notification.body. Only the first field present is used.
                        try {
                            // Invalid JSON, or a notification field that isn't an object, throws
                            // JSONException, which is logged; the loop then moves on to the next
                            // key.
                            val json = JSONObject(value)
                            Log.d("NotificationDebug", "Found JSON string in key: $key")
                            
                            // Try common JSON field names for message content
                            if (json.has("body")) {
                                message = json.getString("body")
                                Log.d("NotificationDebug", "Found message in JSON body: $message")
                            } else if (json.has("message")) {
                                message = json.getString("message")
                                Log.d("NotificationDebug", "Found message in JSON message: $message")
                            } else if (json.has("text")) {
                                message = json.getString("text")
                                Log.d("NotificationDebug", "Found message in JSON text: $message")
                            } else if (json.has("alert")) {
                                message = json.getString("alert")
                                Log.d("NotificationDebug", "Found message in JSON alert: $message")
                            } else if (json.has("notification")) {
                                val notification = json.getJSONObject("notification")
                                if (notification.has("body")) {
                                    message = notification.getString("body")
                                    Log.d("NotificationDebug", "Found message in JSON notification.body: $message")
                                }
                            }
                        } catch (e: JSONException) {
                            Log.e("NotificationDebug", "Error parsing JSON: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    // Not a string value: log the value's type instead
                    try {
                        // Reached only when reading the value threw. Like the earlier logging
                        // loop, it tries the typed getters in turn to describe the value.
                        val valueType = if (extras.containsKey(key)) {
                            try {
                                "Int: ${extras.getInt(key)}"
                            } catch (e: Exception) {
                                try {
                                    "Boolean: ${extras.getBoolean(key)}"
                                } catch (e: Exception) {
                                    try {
                                        "Long: ${extras.getLong(key)}"
                                    } catch (e: Exception) {
                                        try {
                                            "Float: ${extras.getFloat(key)}"
                                        } catch (e: Exception) {
                                            try {
                                                "Double: ${extras.getDouble(key)}"
                                            } catch (e: Exception) {
                                                try {
                                                    if (extras.getBundle(key) != null) "Bundle" else "Unknown type"
                                                } catch (e: Exception) {
                                                    "Unknown type"
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            "null"
                        }
                        // Logged only; a non-string value never becomes the message.
                        Log.d("NotificationDebug", "Non-string value for key $key: $valueType")
                    } catch (e: Exception) {
                        Log.e("NotificationDebug", "Error checking value for key $key: ${e.message}")
                    }
                }
            }
        }
        
        // Check common keys in the root extras
        if (message == null) {
            // A plain "body" key in the root extras is checked before the longer list below.
            try {
                // Check for body in root extras
                message = extras.getString("body")
            } catch (e: Exception) {
                Log.e("NotificationDebug", "Error getting body: ${e.message}")
            }
            
            // Check for text or other common fields
            if (message == null) {
                // Checked in order, and the first non-null string wins. Several of these keys were
                // already tried above, so a hit on them here is possible only if the earlier
                // attempt threw.
                val possibleMessageKeys = listOf(
                    "gcm.notification.body",
                    "google.c.a.m",
                    "alert",
                    "text",
                    "google.c.a.c_b",
                    "notification_message",
                    "gcm.notification.alert_body",
                    "gcm.notification.text",
                    "message"
                )
                
                // A key that throws is logged and skipped, and the loop carries on with the next
                // key.
                for (key in possibleMessageKeys) {
                    try {
                        val value = extras.getString(key)
                        if (value != null) {
                            message = value
                            Log.d("NotificationDebug", "Found message in extras key: $key = $value")
                            break
                        }
                    } catch (e: Exception) {
                        Log.e("NotificationDebug", "Error getting $key: ${e.message}")
                    }
                }
            }
            
            // Check for message in nested bundles
            if (message == null) {
                // One try covers all the bundle lookups below, so a failure there skips the rest
                // of the bundle checks.
                try {
                    // Try to get message from the 'message' bundle if it exists
                    val messageBundle = extras.getBundle("message")
                    // The expected shape is a "message" Bundle holding "notification" and "data"
                    // sub-bundles, and notification.body is checked before data.
                    if (messageBundle != null) {
                        Log.d("NotificationDebug", "Found message bundle in extras")
                        
                        // Try to get notification from message bundle
                        val notification = messageBundle.getBundle("notification")
                        if (notification != null) {
                            Log.d("NotificationDebug", "Found notification bundle in extras")
                            
                            // Try to get body from notification bundle
                            try {
                                // May set message back to null, and the data bundle is then tried
                                // next.
                                message = notification.getString("body")
                                if (message != null) {
                                    Log.d("NotificationDebug", "Found message in message.notification.body: $message")
                                }
                            } catch (e: Exception) {
                                Log.e("NotificationDebug", "Error getting body from message.notification bundle: ${e.message}")
                            }
                        }
                        
                        // Try to get data from message bundle
                        if (message == null) {
                            // Used only when the notification sub-bundle gave no body.
                            val data = messageBundle.getBundle("data")
                            if (data != null) {
                                Log.d("NotificationDebug", "Found data bundle in message bundle")
                                
                                // Try to get body from data bundle
                                try {
                                    // Order within data: body, then message, then text.
                                    message = data.getString("body") ?: data.getString("message") ?: data.getString("text")
                                    if (message != null) {
                                        Log.d("NotificationDebug", "Found message in message.data: $message")
                                    }
                                } catch (e: Exception) {
                                    Log.e("NotificationDebug", "Error getting message from message.data bundle: ${e.message}")
                                }
                            }
                        }
                    }
                    
                    // Check for notification bundle directly
                    if (message == null) {
                        // A top-level "notification" Bundle is the last structured source before
                        // the defaults.
                        val notification = extras.getBundle("notification")
                        if (notification != null) {
                            Log.d("NotificationDebug", "Found notification bundle")
                            
                            // Try to get body/message/text from notification bundle
                            try {
                                // Order: body, text, message, alert. This differs from the
                                // nested-bundle order used above.
                                message = notification.getString("body") ?: notification.getString("text") ?: 
                                        notification.getString("message") ?: notification.getString("alert")
                                if (message != null) {
                                    Log.d("NotificationDebug", "Found message in notification bundle: $message")
                                }
                            } catch (e: Exception) {
                                Log.e("NotificationDebug", "Error getting message from notification bundle: ${e.message}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NotificationDebug", "Error checking message/notification bundles: ${e.message}")
                }
            }
        }

        // Use a more generic default message if none found
        if (message == null) {
            // If we have a custom title, use it as the message as well
            if (title != "StudyApp Notification") {
                // A real title is reused as the message; for example, title "Exam Timetable" with
                // no body gives the message "Exam Timetable".
                message = title
            } else {
                // Used only when both the title and the message fell back to their defaults.
                message = "You have a new notification from StudyApp"
            }
        }
        
        // Extract notification_type from multiple possible locations
        var type: String? = try {
            // Type lookup order: the notification_type extra, then notification_type or type in
            // the analytics bundle, then the root "type" extra, and last "general".
            extras.getString("notification_type")
        } catch (e: Exception) {
            Log.e("NotificationDebug", "Error getting notification_type: ${e.message}")
            null
        }
        
        // If type not found, check analytics data
        if (type == null && analyticsData != null) {
            try {
                // Inside the analytics bundle, notification_type is preferred over type.
                type = analyticsData.getString("notification_type") ?: analyticsData.getString("type")
            } catch (e: Exception) {
                Log.e("NotificationDebug", "Error getting notification_type from analytics data: ${e.message}")
            }
        }
        
        // If still not found, try alternative keys
        if (type == null) {
            try {
                // Root "type" is used only after both analytics keys came back empty.
                type = extras.getString("type")
            } catch (e: Exception) {
                Log.e("NotificationDebug", "Error getting type: ${e.message}")
            }
        }
        
        // If no specific type found, use a generic type
        if (type == null) {
            // The type is never null past this point, so NotificationPermissionLogger always
            // receives a value.
            type = "general"
        }
        
        // By now title, message and type are all non-null. The dialog's Dismiss button gets a
        // NotificationPermissionLogger built from the type, the integer 1 and this activity.
        Log.d("NotificationDebug", "Extracted notification - Title: $title, Message: $message, Type: $type")

        // Show the notification dialog with the extracted info
        showNotification(title, message, NotificationPermissionLogger(type, 1, this))
    }

    /**
     * Shown from onCreate when the stored license is inactive, expired, or has no expiry date. Its
     * three buttons use DialogButtonListener actions 0, 1 and 2.
     */
    fun showLicenseExpiredDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_license_expired, null)
        builder.setView(dialogView)

        // setCancelable is called on the built dialog here, unlike the apply blocks used in the
        // other dialog methods; it has the same effect.
        val dialog = builder.create()
        dialog.setCancelable(false) // Prevent dismissing by clicking outside

        val enterLicenseButton = dialogView.findViewById<Button>(R.id.enter_license_button)
        val renewLicenseButton = dialogView.findViewById<Button>(R.id.renew_license_button)
        val exitButton = dialogView.findViewById<Button>(R.id.exit_button)

        enterLicenseButton.setOnClickListener(DialogButtonListener(dialog, this, 0))
        renewLicenseButton.setOnClickListener(DialogButtonListener(dialog, this, 1))
        // Exit shares action 2 with no other button in this file's dialogs. Account choice uses 8
        // for its exit button.
        exitButton.setOnClickListener(DialogButtonListener(dialog, this, 2))

        dialog.show()
    }

    companion object {
        /**
         * Returns the field as it is, so the result is null if the activity's onCreate has not run
         * yet.
         */
        fun getProgressDialog(activity: MainActivity): AlertDialog? {
            return activity.progressDialog
        }

        // Shows an alert with the given title and message on the main thread
        suspend fun showAlert(activity: MainActivity, title: String, message: String?) {
            // The caller suspends until AlertDialogCoroutine completes, so this can be called from a
            // background coroutine.
            withContext(Dispatchers.Main, AlertDialogCoroutine(activity, title, message, null) as suspend CoroutineScope.() -> Any)
        }
    }
}
