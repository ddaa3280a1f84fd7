/*
 * Runs a foreground service that publishes simulated positions through Android test location
 * providers, either a single point moved by an on-screen joystick or a replayed route plan.
 * onStartCommand reads the point or route from the Intent. On the first start it also registers
 * the providers, resets the current position to the default anchor, and posts the first message to
 * a DispatchHandler on a worker HandlerThread. pushMockLocation sends the current latitude,
 * longitude, altitude, bearing and speed to a registered provider. saveLocationState and
 * clearSimulationState mirror the state as JSON in shared preferences. Both failure paths set
 * stopping, remove the providers and clear that shared state before the service is torn down.
 */
package com.dortaren.anywhere.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;

import com.elvishew.xlog.XLog;

import com.dortaren.anywhere.MainActivity;
import com.dortaren.anywhere.R;
import com.dortaren.anywhere.joystick.JoystickController;
import com.dortaren.anywhere.ResponseHandler;
import com.dortaren.anywhere.telemetry.TelemetryReporter;
import com.dortaren.anywhere.utils.AppUtils;
import com.dortaren.anywhere.xposed.config.ConfigKeys;
import com.dortaren.anywhere.xposed.config.MockLocation;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;
import com.dortaren.anywhere.route.RoutePlan;
import com.dortaren.anywhere.route.RoutePlayback;
import com.dortaren.anywhere.route.RouteMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

import unnamed.ActionReceiver;
import unnamed.DebugLog;
import unnamed.DispatchHandler;
import unnamed.MockLocationProviders;

/**
 * Listens to its own sensors and to preference changes, so onCreate registers both and onDestroy
 * unregisters both.
 */
public class LocationSimulationService extends Service implements SensorEventListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
  // Formats with a fixed locale so the decimal separator is always a dot.
  public static String formatDecimal(double v) {
    // Rounds to six decimal places, for example 36.6676624 gives "36.667662" and 1.5 gives
    // "1.500000".
    return String.format(Locale.US, "%.6f", v);
  }

  /**
   * Anchor position. resetToDefaults copies it into latitude, longitude and altitude, and
   * onDestroy may save it as a history entry.
   */
  public double defaultLatitude = 36.667662;
  public double defaultLongitude = 117.027707;
  public double defaultAltitude = 5.0;
  public double speed = 0.0; // Speed
  /**
   * Read from the worker thread and the main thread, hence volatile. Nothing in this class sets it
   * back to false, so once set, saveLocationState does nothing and onStartCommand returns at once.
   */
  public volatile boolean stopping = false;
  /**
   * Set only by onForegroundStartRejected. It makes onCreate skip the joystick setup and makes
   * onStartCommand stop the service.
   */
  public boolean foregroundFailed = false;
  /**
   * Becomes true after the first successful provider registration. Later start commands only
   * retarget the point or route, without registering providers or creating the worker thread
   * again.
   */
  public boolean started = false;
  public boolean persistJoystick = false;
  /**
   * Null in point mode. saveLocationState and pushMockLocation use it to choose between the
   * compass bearing and routeBearing.
   */
  public volatile RoutePlayback routeSimulation;
  public volatile boolean routeFinished = false; // 路线播放完成标记
  /**
   * Set by a joystick search pick after it wrote latitude, longitude and altitude. The next tick
   * makes that position the new default* anchor and clears it.
   */
  public volatile boolean locationChanged;
  /**
   * Static so other classes can read the running state without binding. onDestroy and both failure
   * handlers reset them.
   */
  public static volatile boolean routeActive;
  public static volatile boolean routePending;
  public static volatile boolean simulating;
  /**
   * Cleared to zero together with accumulatedTime in onDestroy.
   */
  public volatile long routeStartTime = 0; // 路线开始模拟的时间戳
  public long accumulatedTime = 0;
  public long simulationStartTime;
  public boolean routeLoop;
  public double sensorSteps;
  public boolean stepSensorActive;
  public double steps;
  public double speedBoost;
  public long lastJoystickUpdate;
  public double joystickOffsetX;
  public double joystickOffsetY;

  public long lastSaveTime;
  /**
   * -1 marks that no route position is selected; point mode sets it back to -1.
   */
  public long routeIndex = -1;
  /**
   * Published as the bearing instead of the compass value whenever routeSimulation is not null.
   */
  public double routeBearing;
  public MockLocationProviders mockProviders;

  public JoystickController joystickPanel;

  public SensorManager sensorManager;
  public Sensor accelerometer, magnetometer;
  public ActionReceiver actionReceiver;

  public DispatchHandler handler;
  public HandlerThread workerThread;
  public SharedPreferences prefs;

  public float bearing = 0.0f;

  public final LocalBinder binder = new LocalBinder(this);

  public float[] accelerometerValues = new float[3];
  public float[] magnetometerValues = new float[3];
  public final float[] rotationMatrix = new float[9];
  public final float[] orientationAngles = new float[3];

  public final Random random = new Random();

  /**
   * Position currently published. It starts equal to the defaults and is overwritten from them by
   * resetToDefaults.
   */
  public double latitude = 36.667662;
  public double longitude = 117.027707;
  public double altitude = 5.0;
  public float accuracy = 2.5f;

  /**
   * -1 means no route time is recorded yet; resetToDefaults restores it.
   */
  public long lastRouteTime = -1;

  /**
   * Either "point" or "route"; the telemetry events report it.
   */
  public String mode = "point";

  /**
   * Keeps an explicit walk, run or drive profile, and otherwise picks one from the speed. For
   * example, a null profile with 2.0 m/s gives "walk", 3.0 or exactly 4.5 gives "run", and 6.0
   * gives "drive". Calling equals on the literals means a null profile needs no check.
   */
  public static String resolveProfile(String requestedProfile, double speedMps) {
    if ("walk".equals(requestedProfile)
        || "run".equals(requestedProfile)
        || "drive".equals(requestedProfile)) {
      return requestedProfile;
    }
    // Bike profiles are replayed with the drive profile.
    if ("bike".equals(requestedProfile)) {
      return "drive";
    }
    if (speedMps <= 2.2) {
      return "walk";
    }
    return speedMps <= 4.5 ? "run" : "drive";
  }

  /**
   * Point mode resets it to "walk", and logSimulationStop reports it only for routes.
   */
  public String profile = "walk";

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Accuracy changes. This event is not currently handled.
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Every bind receives the same LocalBinder instance.
    return binder;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A configuration change such as a locale switch reloads the joystick texts and reposts the
    // notification.
    refreshJoystick();
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    final LocationManager locationManager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Created before the permission check, so the failure handlers can remove providers even when
    // onCreate returns early.
    mockProviders = new MockLocationProviders(locationManager);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Must be matched by the unregister call in onDestroy, or the destroyed service stays
    // referenced by the preferences.
    prefs.registerOnSharedPreferenceChangeListener(this);

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    // Initialize accelerometer and compass sensors
    if (sensorManager != null) {
      // Either sensor may be missing. onSensorChanged then works from the zeroed array for that
      // sensor.
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

      if (accelerometer != null) {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
      }
      if (magnetometer != null) {
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
      }
    }

    // Either fine or coarse location is enough. Only when both are denied does the service stop,
    // before the receiver, the notification or the joystick exist, so onDestroy checks those for
    // null.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      onForegroundStartRejected(new SecurityException("Location permission missing"));
      return;
    }

    // Register action listeners
    actionReceiver = new ActionReceiver(this, (byte) 2);
    // These actions come from the notification buttons and the language switch. The notification's
    // intents name this package, and RECEIVER_NOT_EXPORTED keeps other apps from sending them.
    IntentFilter filter = new IntentFilter();
    filter.addAction("ShowJoyStick");
    filter.addAction("HideJoyStick");
    filter.addAction("com.dortaren.anywhere.APP_LANGUAGE_CHANGED");
    ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    try {
      // Id 1 is the same id refreshJoystick passes to notify, so a later rebuild replaces this
      // notification.
      startForeground(1, buildNotification());
    } catch (SecurityException error) {
      onForegroundStartRejected(error);
    } catch (IllegalStateException error) {
      onForegroundStartRejected(error);
    }
    // Stops before the joystick is created; onStartCommand checks foregroundFailed before it
    // touches joystickPanel.
    if (foregroundFailed) return;

    // Initialize JoyStick class
    joystickPanel = new JoystickController(this);
    joystickPanel.setListener(new ResponseHandler(this));
    // Applies the saved joystick preference at once rather than waiting for a change.
    updateJoystickVisibility(prefs);
  }

  @Override
  public final synchronized void onDestroy() {
    // Synchronized on the same monitor as onStartCommand and the failure handlers, so teardown
    // never interleaves with a start command.
    XLog.i("LOCATION_SERVICE: stopped" + " route=" + (routeSimulation != null)
        + " lat=" + formatDecimal(defaultLatitude)
        + " lng=" + formatDecimal(defaultLongitude)
        + " speed=" + formatDecimal(speed) + "m/s");
    // Reset the simulation state before tearing the service down.
    simulating = false;
    routeActive = false;
    routePending = false;
    routeSimulation = null;
    routeFinished = false;
    routeStartTime = 0;
    accumulatedTime = 0;

    // Set before the providers are removed and the state is cleared, so saveLocationState can no
    // longer write a fresh position over the empty state.
    stopping = true;

    if (mockProviders != null) mockProviders.removeProviders();

    // Stores the anchor, not the live position, with the same coordinates passed twice in
    // longitude, latitude order. A failure is only logged so the teardown continues.
    if (persistJoystick) {
      try {
        Context applicationContext = getApplicationContext();
        String name = AppUtils.localizedContext(this)
            .getString(R.string.joystick_location_name);
        FakeConfigCodec.saveHistoryLocation(applicationContext, name,
            defaultLongitude, defaultLatitude,
            defaultLongitude, defaultLatitude);
      } catch (RuntimeException error) {
        XLog.e("LOCATION_SERVICE: unable to persist joystick position", error);
      }
    }

    // Drops every pending message first; quitSafely then lets the running message finish before
    // the looper exits.
    if (handler != null && workerThread != null) {
      handler.removeCallbacksAndMessages(null);
      workerThread.quitSafely();
    }

    // Unregister the Sensor Manager
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }

    if (joystickPanel != null) joystickPanel.destroy();

    // Writes the empty state even though stopping is already true, because clearSimulationState
    // checks only prefs.
    clearSimulationState();

    if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);

    if (actionReceiver != null) unregisterReceiver(actionReceiver);

    // Remove the foreground notification.
    stopForeground(STOP_FOREGROUND_REMOVE);
    // Does nothing if a failure handler already logged the stop, since that call resets
    // simulationStartTime to 0.
    logSimulationStop();
    super.onDestroy();
  }

  /**
   * Builds the service notification directly on the platform builder. A blank Notification
   * supplies the default field values, and two NotificationCompat actions are converted into
   * platform actions that broadcast the show-joystick and hide-joystick intents.
   */
  public final Notification
  buildNotification() {
    Notification notification;
    Context lContext = AppUtils.localizedContext(this);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    String id = "SERVICE_GO_NOTE";
    String name = (lContext.getString(R.string.start_location_service));
    // Creating a channel whose id already exists does not add a second one, so calling this on
    // every rebuild is harmless.
    NotificationChannel notificationChannel =
        new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(notificationChannel);
    }

    Intent activityIntent = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_IMMUTABLE);

    Intent showJoystickIntent = new Intent("ShowJoyStick");
    showJoystickIntent.setPackage(getPackageName());
    // Both broadcasts use request code 0, but their actions differ, so the system keeps them as
    // two separate PendingIntents.
    PendingIntent showPIntent = PendingIntent.getBroadcast(this, 0, showJoystickIntent, PendingIntent.FLAG_IMMUTABLE);
    Intent hideJoyStickIntent = new Intent("HideJoyStick");
    hideJoyStickIntent.setPackage(getPackageName());
    PendingIntent hidePIntent = PendingIntent.getBroadcast(this, 0, hideJoyStickIntent, PendingIntent.FLAG_IMMUTABLE);

    ArrayList<NotificationCompat.Action> mActions = new ArrayList<>();
    NotificationCompat.Action action;
    ArrayList<Object> persons = new ArrayList<>();
    ArrayList<NotificationCompat.Action> invisibleActions = new ArrayList<>();

    notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.audioStreamType = -1;
    ArrayList<String> people = new ArrayList<>();

    // Title and text are limited to 5120 characters.
    CharSequence title = lContext.getString(R.string.app_name);
    // Caps the length, so a 6000-character string keeps only its first 5120 characters.
    if (title != null && title.length() > 5120) title = title.subSequence(0, 5120);
    CharSequence content = lContext.getString(R.string.app_service_tips);
    if (content != null && content.length() > 5120) content = content.subSequence(0, 5120);

    action = new NotificationCompat.Action(0, lContext.getString(R.string.note_show), showPIntent);
    mActions.add(action);
    action = new NotificationCompat.Action(0, lContext.getString(R.string.note_hide), hidePIntent);
    mActions.add(action);

    notification.icon = R.mipmap.ic_launcher;
    // The builder below reads this flag back, so setOngoing receives true and the user cannot
    // swipe the notification away.
    notification.flags |= Notification.FLAG_ONGOING_EVENT;

    boolean showWhen = true;
    boolean localOnly = false;
    String category = Notification.CATEGORY_SERVICE;
    int color = Notification.COLOR_DEFAULT;
    int visibility = Notification.VISIBILITY_PRIVATE;
    Notification publicVersion = null;
    CharSequence settingsText = null;
    String shortcutId = null;
    long timeoutAfter = 0;
    int badgeIcon = 0;
    String chid = "SERVICE_GO_NOTE";
    Bundle extras = new Bundle();
    boolean allowSystemGeneratedContextualActions = true;

    Notification.Builder builder;
    builder = new Notification.Builder(this, chid);

    // Copies fields from the blank notification. Apart from the time, the small icon and the
    // ongoing flag, they are zero or null, so title, text and content intent carry the real
    // values.
    builder.setWhen(notification.when)
        .setSmallIcon(notification.icon, notification.iconLevel)
        .setContent(notification.contentView)
        .setTicker(notification.tickerText, null)
        .setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDefaults(notification.defaults)
        .setContentTitle(title)
        .setContentText(content)
        .setContentInfo(null)
        .setContentIntent(contentIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
        .setNumber(0)
        .setProgress(0, 0, false);
    builder.setLargeIcon((Icon) null);
    builder.setSubText(null)
        .setUsesChronometer(false)
        .setPriority(Notification.PRIORITY_DEFAULT);

    // Converts each compat action into a platform action with semantic action 0 and no contextual
    // or authentication requirement.
    for (NotificationCompat.Action notificationAction : mActions) {
      int semanticAction = 0;
      Icon icon;

      IconCompat iconCompat = notificationAction.getIconCompat();
      if (iconCompat == null) {
        icon = null;
      } else {
        // IconCompat keeps its fields package-private; it builds the platform icon, tint included.
        icon = iconCompat.toIcon(this);
      }

      Notification.Action.Builder actionBuilder =
          new Notification.Action.Builder(icon, notificationAction.title, notificationAction.actionIntent);
      {
        // Copies the action's extras into a new Bundle, so the compat action's own extras stay
        // unchanged. The support-library keys mirror the builder settings for readers of those
        // keys.
        Bundle actionExtras = new Bundle(notificationAction.getExtras());
        actionExtras.putBoolean("android.support.allowGeneratedReplies", true);
        actionBuilder.setAllowGeneratedReplies(true);
        actionExtras.putInt("android.support.action.semanticAction", semanticAction);
        actionBuilder.setSemanticAction(semanticAction);
        actionBuilder.setContextual(false);
        actionBuilder.setAuthenticationRequired(false);
        actionExtras.putBoolean(
            "android.support.action.showsUserInterface", notificationAction.getShowsUserInterface());
        actionBuilder.addExtras(actionExtras);
      }
      builder.addAction(actionBuilder.build());
    }

    builder.setShowWhen(showWhen)
        .setLocalOnly(localOnly)
        .setGroup(null)
        .setSortKey(null)
        .setGroupSummary(false)
        .setCategory(category)
        .setColor(color)
        .setVisibility(visibility)
        .setPublicVersion(publicVersion)
        .setSound(notification.sound, notification.audioAttributes);

    if (!people.isEmpty()) {
      int size2 = people.size();
      for (int i2 = 0; i2 < size2; i2++) {
        builder.addPerson(people.get(i2));
      }
    }

    Bundle wearActionsBundle = null;
    if (invisibleActions.size() > 0) {
      Bundle carExtender = new Bundle();
      Bundle existing = carExtender.getBundle("android.car.EXTENSIONS");
      if (existing == null) {
        existing = new Bundle();
      }
      final String EXTRA_INVISIBLE_ACTIONS = "invisible_actions";
      Bundle existingOut = new Bundle(existing);
      Bundle invisibleBundle = new Bundle();
      for (int i = 0; i < invisibleActions.size(); i++) {
        Bundle invisibleActionBundle = new Bundle();
        NotificationCompat.Action invisibleAction = invisibleActions.get(i);
        IconCompat iconCompat = invisibleAction.getIconCompat();
        Bundle ext = invisibleAction.getExtras();
        invisibleActionBundle.putInt("icon", iconCompat != null ? iconCompat.getResId() : 0);
        invisibleActionBundle.putCharSequence("title", invisibleAction.title);
        invisibleActionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
        Bundle extrasOut = new Bundle(ext);
        extrasOut.putBoolean("android.support.allowGeneratedReplies", true);
        invisibleActionBundle.putBundle("extras", extrasOut);
        invisibleActionBundle.putParcelableArray("remoteInputs", null);

        invisibleActionBundle.putBoolean("showsUserInterface", invisibleAction.getShowsUserInterface());
        invisibleActionBundle.putInt("semanticAction", 0 /* semanticAction */);
        invisibleBundle.putBundle(Integer.toString(i), invisibleActionBundle);
      }
      existing.putBundle(EXTRA_INVISIBLE_ACTIONS, invisibleBundle);
      existingOut.putBundle(EXTRA_INVISIBLE_ACTIONS, invisibleBundle);
      carExtender.putBundle("android.car.EXTENSIONS", existing);
      wearActionsBundle = carExtender;
      extras.putBundle("android.car.EXTENSIONS", existingOut);
    }

    builder.setExtras(wearActionsBundle)
        .setRemoteInputHistory((CharSequence[]) null)
        .setBadgeIconType(badgeIcon)
        .setSettingsText(settingsText)
        .setShortcutId(shortcutId)
        .setTimeoutAfter(timeoutAfter)
        .setGroupAlertBehavior(0);
    // chid is a non-empty constant, so this always clears sound, defaults, lights and vibration
    // and leaves alert behaviour to the channel.
    if (!TextUtils.isEmpty(chid)) {
      builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
    }

    Iterator<Object> personIterator = persons.iterator();
    if (!personIterator.hasNext()) {
      builder.setAllowSystemGeneratedContextualActions(allowSystemGeneratedContextualActions);
      builder.setBubbleMetadata(null);
      notification = builder.build();
      return notification;
    }
    personIterator.next().getClass();
    DebugLog.failUnsupported();
    return null;
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    final int type = event.sensor.getType();
    if (type == Sensor.TYPE_STEP_COUNTER) {
      if (stepSensorActive && event.values.length > 0) {
        // Floors the count and clamps it at zero, so 1234.7 gives 1234.0 and a negative reading
        // gives 0.0.
        sensorSteps = Math.max(0.0, Math.floor(event.values[0]));
        // Only one reading is needed; stop listening.
        unregisterStepSensor();
      }
      return;
    }

    if (type == Sensor.TYPE_ACCELEROMETER) {
      accelerometerValues = event.values;
    } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
      magnetometerValues = event.values;
    }

    // Derive the direction from the accelerometer and magnetometer readings
    SensorManager.getRotationMatrix(
            rotationMatrix, null, accelerometerValues, magnetometerValues);
    SensorManager.getOrientation(rotationMatrix, orientationAngles);
    // getOrientation gives the azimuth in radians from -π to π. For example, -π/2 becomes -90
    // degrees and then 270 after the wrap below, keeping the bearing in 0 to 360.
    bearing = (float) Math.toDegrees(orientationAngles[0]); // Azimuth (rotation around Z axis)
    if (bearing < 0) {
      bearing += 360;
    }
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A GNSS mode change is ignored until the providers are registered. After that, the task is
    // posted to the worker so it runs with the other handler messages.
    if ("setting_joystick_state".equals(key))
      updateJoystickVisibility(sharedPreferences);
    else if ("xposed_gnss_mode".equals(key) && started) {
      // Apply the new GNSS mode on the worker thread.
      if (handler != null) {
        handler.post(new ServiceActionTask(this, (byte) 0));
      }
    }
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // The whole command runs under the service's monitor, shared with onDestroy and the failure
    // handlers. Every path returns START_NOT_STICKY.
    synchronized (this) {
      if (foregroundFailed) {
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      if (stopping) return START_NOT_STICKY;
      if (intent == null) {
        // Never recreate the simulation from Android's empty null-intent restart.
        XLog.w("LOCATION_SERVICE: stopped after a restart without coordinates");
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      // Without mock-location access, the permission branch of onMockProviderFailed stops the
      // service.
      if (!AppUtils.isMockLocationEnabled(this)) {
        onMockProviderFailed(new SecurityException("Mock-location access denied"));
        return START_NOT_STICKY;
      }

      RoutePlan parsedRoute = null;
      // A ROUTE_POINTS extra selects route mode; otherwise the intent describes a single point. A
      // missing ROUTE_SPEED_MPS becomes 0.
      final String routePoints = intent.getStringExtra("ROUTE_POINTS");
      if (routePoints != null) {
        try {
          parsedRoute = new RoutePlan(FakeConfigCodec.parseRoutePoints(routePoints),
                  intent.getDoubleExtra("ROUTE_SPEED_MPS", 0), RouteMode.modeFromName(intent.getStringExtra("ROUTE_MODE")));
          // routeActive is set before startRoute. If parsing or starting throws, the catch resets
          // both route flags and stops the service.
          routeActive = true;
          startRoute(parsedRoute, intent.getDoubleExtra("ALT_VALUE", 5.0),
              intent.getStringExtra("ROUTE_PROFILE"));
          mode = "route";
        } catch (JSONException | IllegalArgumentException error) {
          // Reject an invalid route explicitly.
          routeActive = false;
          routePending = false;
          XLog.e("LOCATION_SERVICE: invalid route configuration", error);
          TelemetryReporter.reportError("route-config", "路线配置无效", error);
          stopSelf(startId);
          return START_NOT_STICKY;
        }
      } else {
        // Clears every piece of route state, including an active step-counter listener, so a point
        // started after a route carries nothing over.
        routeActive = false;
        routePending = false;
        routeFinished = false;
        routeSimulation = null;
        profile = "walk";
        routeLoop = false;
        sensorSteps = 0;
        if (stepSensorActive) unregisterStepSensor();
        steps = 0;
        speedBoost = 0;
        routeIndex = -1;

        mode = "point";
        // The fallback values equal the field initializers, so a missing extra keeps the built-in
        // default point.
        defaultLongitude = intent.getDoubleExtra("LNG_VALUE", 117.027707);
        defaultLatitude = intent.getDoubleExtra("LAT_VALUE", 36.667662);
        defaultAltitude = intent.getDoubleExtra("ALT_VALUE", 5.0);
        speed = 0;
        joystickPanel.setAltitude(defaultAltitude);
        XLog.i("LOCATION_SERVICE: single point started"
            + " lat=" + formatDecimal(defaultLatitude)
            + " lng=" + formatDecimal(defaultLongitude)
            + " alt=" + formatDecimal(defaultAltitude));
      }

      // Captured once so both first-start blocks below see the same value, even though started
      // changes in between.
      final boolean wasStarted = started;
      if (!wasStarted) {
        try {
          // The registration depends on the current GNSS mode. A failure takes the non-permission
          // branch of onMockProviderFailed and reports telemetry.
          mockProviders.registerProviders(usesGnssReplay());
        } catch (RuntimeException error) {
          onMockProviderFailed(error);
          return START_NOT_STICKY;
        }
        resetToDefaults();
        // Passing true skips the 200 ms throttle, so the first state is written at once.
        saveLocationState(true);
        started = true;
      }
      simulating = true;
      // Reentrant on the monitor already held. It rechecks stopping, because a failure handler may
      // have set it during this command.
      synchronized (this) {
        if (prefs != null && !stopping) {
          prefs.edit().putBoolean("xposed_simulation_active", true).apply();
        }
      }
      // Runs on every command, so retargeting a running service restarts the duration that
      // logSimulationStop reports.
      logSimulationStart(parsedRoute, intent.getStringExtra("ROUTE_PROFILE"));

      if (!wasStarted) {
        workerThread = new HandlerThread("LocationSimulation", Process.THREAD_PRIORITY_FOREGROUND);
        workerThread.start();
        // The first message starts the handler's processing on the worker thread; only the first
        // start creates the thread.
        handler = new DispatchHandler(this, workerThread.getLooper(), (byte) 2);
        handler.sendEmptyMessage(0);
      }
      return START_NOT_STICKY;
    }
  }

  /**
   * Shows the panel only while the service is not stopping and the preference is on. Otherwise it
   * removes only views that are still attached, and a detach race is ignored.
   */
  public final void updateJoystickVisibility(SharedPreferences sharedPreferences) {
    if (joystickPanel != null) {
      if (!stopping && sharedPreferences.getBoolean("setting_joystick_state", false))
        joystickPanel.show();
      else {
        final View rocker = joystickPanel.rockerView;
        if (rocker != null && rocker.getParent() != null) {
          try {
            joystickPanel.windowManager.removeViewImmediate(rocker);
          } catch (IllegalArgumentException ignored) {
            // The view is already detached.
          }
        }
        final View history = joystickPanel.historyView;
        if (history != null && history.getParent() != null) {
          try {
            joystickPanel.windowManager.removeViewImmediate(history);
          } catch (IllegalArgumentException ignored) {
            // The view is already detached.
          }
        }
      }
    }
  }

  /**
   * Zeroes the joystick offsets, velocities, accelerations and heading, and moves the current
   * position back to the anchor. For example, after a point command with latitude 40.0, the
   * current latitude becomes 40.0.
   */
  public final void resetToDefaults() {
    joystickOffsetX = 0.0;
    joystickOffsetY = 0.0;
    joystickVelocityX = 0.0;
    joystickVelocityY = 0.0;
    joystickAccelX = 0.0;
    joystickAccelY = 0.0;
    lastJoystickUpdate = 0;
    lastRouteTime = -1;
    joystickHeading = 0.0;
    accuracy = 2.5f;
    latitude = defaultLatitude;
    longitude = defaultLongitude;
    altitude = defaultAltitude;
  }

  public double joystickVelocityX,
      joystickVelocityY;
  public double joystickAccelX,
      joystickAccelY;
  public double joystickHeading;

  /**
   * Non-immediate calls within 200 ms of the last save are dropped. After a save at 1000 ms, a
   * call at 1150 is skipped and one at 1200 is written. The step total is sensorSteps + steps.
   */
  public final synchronized void saveLocationState(boolean immediate) {
    if (prefs == null || stopping) return;

    long now = SystemClock.elapsedRealtime();
    if (!immediate && now - lastSaveTime < 200) return;

    lastSaveTime = now;
    MockLocation state = new MockLocation(true, latitude, longitude, altitude,
        (float) (routeSimulation == null ? bearing : routeBearing),
        (float) speed, accuracy, System.currentTimeMillis(),
        SystemClock.elapsedRealtimeNanos(),
        routeLoop, sensorSteps + steps, speedBoost);
    prefs.edit().putString("xposed_location_state",
        MockLocation.toJson(state)).apply();
  }

  /**
   * Falls back to "replay" when the preference is unset; after normalization, both "replay" and
   * "hide" count as GNSS replay.
   */
  public final boolean usesGnssReplay() {
    String gnssMode = ConfigKeys.normalizeGnssMode(
        prefs.getString("xposed_gnss_mode", "replay"));
    return "replay".equals(gnssMode)
        || "hide".equals(gnssMode);
  }

  public final void startRoute(RoutePlan plan, double altitude, String routeProfile) {
    RouteStartTask task = new RouteStartTask(this, plan, altitude, routeProfile);
    // Runs inline when no worker handler exists yet, as on a first start. Otherwise it is posted
    // to the worker, so it runs in order with the handler's other messages.
    if (handler == null) task.run();
    else handler.post(task);
  }

  /**
   * The stopping guard makes this run only once, even if several failures race. The service itself
   * is stopped later, by the task posted to the main looper.
   */
  public final synchronized void onMockProviderFailed(RuntimeException error) {
    if (stopping) return;
    stopping = true;
    simulating = false;
    routeActive = false;
    routePending = false;

    // Remove the test providers before reporting the failure.
    mockProviders.removeProviders();
    clearSimulationState();
    logSimulationStop();

    // A missing permission is an expected user state, so it is only logged as a warning and skips
    // the telemetry report.
    final boolean permission = error instanceof SecurityException;
    if (permission) {
      XLog.w("LOCATION_SERVICE: mock-location permission denied; stopping simulation");
    } else {
      XLog.e("LOCATION_SERVICE: test provider failed; stopping simulation", error);
      TelemetryReporter.reportError("test-provider-failure",
              "模拟定位 provider 不可用，已停止模拟", error);
    }
    new Handler(Looper.getMainLooper()).post(
        new StopOrRouteStateTask((byte) 0, this, permission));
  }

  /**
   * Same teardown as onMockProviderFailed without the stop telemetry. It also sets
   * foregroundFailed so later commands stop the service at once.
   */
  public final synchronized void onForegroundStartRejected(RuntimeException error) {
    if (stopping) return;
    stopping = true;
    foregroundFailed = true;
    simulating = false;
    routeActive = false;
    routePending = false;
    if (mockProviders != null) {
      mockProviders.removeProviders();
    }
    clearSimulationState();
    XLog.e("LOCATION_SERVICE: foreground service start rejected; stopping simulation",
            error);
    new Handler(Looper.getMainLooper()).post(
            new ServiceActionTask(this, (byte) 1));
  }

  /**
   * Unlike saveLocationState, this still writes while stopping, so a teardown always leaves the
   * shared state marked inactive and empty.
   */
  public final synchronized void clearSimulationState() {
    if (prefs == null) return;

    MockLocation state = MockLocation.EMPTY;
    prefs.edit()
        .putBoolean("xposed_simulation_active", false)
        .putString("xposed_location_state", MockLocation.toJson(state))
        .apply();
  }

  /**
   * Rebuilds the themed context in the current language and reapplies every visible text, then
   * reposts notification 1 so it follows the language too. The view id and string id arrays are
   * paired by index and must stay the same length as the loop bound 4.
   */
  public final void refreshJoystick() {
    if (stopping || foregroundFailed) return;
    JoystickController panel = joystickPanel;
    if (panel != null) {
      // Reload the joystick texts in the current language.
      panel.themedContext = new ContextThemeWrapper(
          AppUtils.localizedContext(panel.context), R.style.AppTheme);
      int[] viewIds = {R.id.joystick_rocker, R.id.joystick_walk,
          R.id.joystick_run, R.id.joystick_drive};
      int[] descriptionIds = {R.string.joystick_rocker, R.string.joystick_walk,
          R.string.joystick_run, R.string.joystick_drive};
      for (int i = 0; i < 4; i++) {
        panel.rockerView.findViewById(viewIds[i])
            .setContentDescription(panel.themedContext.getString(descriptionIds[i]));
      }
      ((TextView) panel.historyView.findViewById(R.id.joystick_his_tips))
          .setText(panel.themedContext.getString(R.string.joystick_history_tips));
      panel.historyStatusView.setText(panel.themedContext.getString(R.string.history_idle));
      panel.historyView.findViewById(R.id.joystick_his_close)
          .setContentDescription(panel.themedContext.getString(R.string.close_panel));
      SearchView searchView = (SearchView) panel.historyView.findViewById(R.id.joystick_his_searchView);
      searchView.setQueryHint(panel.themedContext.getString(R.string.app_search_tips));
      panel.refreshHistory();
      // Filters again with the query already typed, so the refreshed history keeps the user's
      // current search.
      panel.filterHistory(searchView.getQuery().toString());
    }
    NotificationManager notificationManager =
            getSystemService(NotificationManager.class);
    if (notificationManager != null) {
      notificationManager.notify(1, buildNotification());
    }
  }

  public final void unregisterStepSensor() {
    // Cleared first, so onSensorChanged ignores later step events even if unregistering fails.
    stepSensorActive = false;
    Sensor stepCounter = sensorManager == null
        ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (stepCounter == null) return;
    try {
      sensorManager.unregisterListener(this, stepCounter);
    } catch (RuntimeException error) {
      // Failures while unregistering are ignored.
    }
  }

  /**
   * Builds the Location from the current fields. The registration check and the push happen under
   * the providers object's monitor. If the push throws IllegalArgumentException, the provider is
   * registered again and the push is retried once; a second failure propagates to the caller.
   */
  public final void pushMockLocation(String provider, float providerAccuracy) {
    Location location = new Location(provider);
    location.setAccuracy(providerAccuracy);
    location.setAltitude(altitude);
    location.setBearing((float) (routeSimulation == null ? bearing : routeBearing));
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    location.setSpeed((float) speed);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

    MockLocationProviders providers = this.mockProviders;
    synchronized (providers) {
      String activeProvider = location.getProvider();
      // Skips the push once the providers were removed or when this provider name was never
      // registered.
      if (providers.removed || !((LinkedHashSet) providers.providers).contains(activeProvider)) {
        return;
      }
      try {
        ((LocationManager) providers.locationManager).setTestProviderLocation(activeProvider, location);
      } catch (IllegalArgumentException error) {
        // The provider is gone; register it again and retry once.
        providers.registerProvider(activeProvider);
        ((LocationManager) providers.locationManager).setTestProviderLocation(activeProvider, location);
      }
    }
  }

  /**
   * Records the start time for logSimulationStop and sends one telemetry event. For routes, a
   * throwaway RoutePlayback gives the distance and the duration, which is converted from
   * milliseconds, so 90000 gives 90.0 seconds.
   */
  public final void logSimulationStart(RoutePlan plan, String routeProfile) {
    simulationStartTime = SystemClock.elapsedRealtime();
    HashMap<String, Object> props = new HashMap<>();
    props.put("mode", plan != null ? "route" : mode);
    props.put("joystick_enabled", prefs.getBoolean("setting_joystick_state", false));
    props.put("gnss_mode", ConfigKeys.normalizeGnssMode(
        prefs.getString("xposed_gnss_mode", "replay")));
    props.put("wifi_mode", ConfigKeys.normalizeWifiMode(
        prefs.getString("xposed_wifi_mode", "passthrough")));
    props.put("cell_mode", ConfigKeys.normalizeWifiMode(
        prefs.getString("xposed_cell_mode", "passthrough")));
    if (plan != null) {
      double speedMps = plan.speed;
      props.put("route_points", plan.points.size());
      props.put("route_speed_mps", speedMps);
      props.put("route_run_mode", RouteMode.modeToName(plan.mode));
      props.put("route_profile", resolveProfile(routeProfile, speedMps));
      try {
        RoutePlayback playback = new RoutePlayback(plan, SystemClock.elapsedRealtime());
        props.put("route_distance_m", playback.totalLength);
        props.put("route_duration_s", playback.totalDuration / 1000.0);
      } catch (RuntimeException ignored) {
        // Telemetry must not block or alter route startup.
      }
    }
    TelemetryReporter.capture("simulation_start", props);
  }

  public final void logSimulationStop() {
    // A start time of 0 means no start is pending. Resetting it below means each start yields at
    // most one stop event, for example 125000 ms later giving 125.0 seconds.
    if (simulationStartTime <= 0) return;
    HashMap<String, Object> props = new HashMap<>();
    props.put("mode", mode);
    props.put("duration_seconds", (SystemClock.elapsedRealtime() - simulationStartTime) / 1000.0);
    if ("route".equals(mode)) {
      props.put("route_profile", profile);
      props.put("steps", steps);
    }
    simulationStartTime = 0;
    TelemetryReporter.capture("simulation_stop", props);
  }
}
