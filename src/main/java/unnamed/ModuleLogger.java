/*
 * Sends module log messages to the host log under one fixed tag, and sends warnings and errors on
 * to a TelemetryLimiter held in the telemetry field. report normalises the channel and type, then
 * applies one of two per-minute limits under the limiter's lock. Diagnostic reports, which ask for
 * context and carry a cause, are counted, while other reports are de-duplicated by priority, type
 * and message. When the next window opens, the drops from the finished window are sent as one
 * warning. Nothing is reported while telemetry is null.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.dortaren.anywhere.xposed.ModuleHost;
import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.fake.FakeLocationChecker;
import com.dortaren.anywhere.xposed.telemetry.TelemetryLimiter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModuleLogger {

  /**
   * report reads this once into a local, so every step of one call uses the same limiter; null
   * turns reporting off.
   */
  public volatile Object telemetry;
  public final Object host;

  public ModuleLogger() {
    host = new CopyOnWriteArraySet<>();
  }

  public ModuleLogger(ModuleHost moduleHost) {
    host = moduleHost;
  }

  private static final String TAG = "AnyWhere";

  public void logInfo(String message) {
    ((ModuleHost) host).log(Log.INFO, TAG, message);
  }

  public void logWarning(String message) {
    ((ModuleHost) host).log(Log.WARN, TAG, message);
    report("runtime", "module", Log.WARN, message, null, false, Collections.emptyMap());
  }

  /**
   * Writes only to the host log; unlike logWarning, it sends nothing to telemetry.
   */
  public void logWarningWithCause(String message, Throwable cause) {
    ((ModuleHost) host).log(Log.WARN, TAG, message, cause);
  }

  public void logError(String message, Throwable cause) {
    ((ModuleHost) host).log(Log.ERROR, TAG, message, cause);
    report("runtime", "module", Log.ERROR, message, cause, false, Collections.emptyMap());
  }

  /**
   * Causes that FakeLocationChecker.isExpectedFailure accepts become host-only warnings, so they
   * skip telemetry and its limits; all others go through logError.
   */
  public void logException(String message, Throwable cause) {
    if (FakeLocationChecker.isExpectedFailure(cause)) {
      logWarningWithCause(message, cause);
      return;
    }
    logError(message, cause);
  }

  public void report(
      String installTag,
      String type,
      int priority,
      String message,
      Throwable cause,
      boolean attachContext,
      Map map) {
    TelemetryLimiter snapshot = (TelemetryLimiter) telemetry;
    if (snapshot == null) return;
    // Any tag other than "install" becomes "runtime", so only "install" reports bypass both rate
    // limits.
    String resolvedInstallTag = "install".equals(installTag) ? "install" : "runtime";
    String safeType = type == null ? "" : type;
    // Null and empty types both end up as "module".
    String resolvedType = safeType.isEmpty() ? "module" : safeType;
    // logWarning and logError pass false here, so their reports always take the de-duplication
    // path.
    boolean diagnostic = attachContext && cause != null;
    if (resolvedInstallTag.equals("runtime")) {
      if (diagnostic) {
        // At most 20 exception reports per minute; the rest are counted as dropped.
        synchronized (snapshot) {
          long now = SystemClock.elapsedRealtime();
          // The window resets on the first report at least 60,000 ms after its start; for example,
          // a report at 61,000 after a start at 0 opens a new window at 61,000.
          if (now - snapshot.exceptionWindowStart >= 60_000) {
            long dropped = snapshot.droppedExceptions;
            snapshot.exceptionWindowStart = now;
            snapshot.exceptionCount = 0;
            snapshot.droppedExceptions = 0;
            // The summary goes straight to submit rather than through report, so it counts against
            // neither limit.
            if (dropped > 0)
              snapshot.submit(
                  "runtime",
                  "module",
                  Log.WARN,
                  "Hook 运行时异常回传限流: 上一窗口丢弃 " + dropped + "",
                  null,
                  false,
                  Collections.emptyMap());
          }
          if (snapshot.exceptionCount >= 20) {
            snapshot.droppedExceptions++;
            return;
          }
          snapshot.exceptionCount++;
        }
      } else {
        // At most 20 distinct log reports per minute; duplicates and overflow are dropped.
        synchronized (snapshot) {
          long now = SystemClock.elapsedRealtime();
          if (now - snapshot.logWindowStart >= 60_000) {
            long dropped = snapshot.droppedLogs;
            snapshot.logWindowStart = now;
            snapshot.droppedLogs = 0;
            snapshot.loggedKeys.clear();
            if (dropped > 0)
              snapshot.submit(
                  "runtime",
                  "module",
                  Log.WARN,
                  "Hook 日志回传去重限流: 上一窗口丢弃 " + dropped + "",
                  null,
                  false,
                  Collections.emptyMap());
          }
          // Size is checked before add, so a 21st distinct key is dropped; add returning false
          // catches a repeat, such as the same WARN text twice in one window. Null messages share
          // the empty-string key.
          if (snapshot.loggedKeys.size() >= 20
              || !snapshot.loggedKeys.add(
                  List.of(priority, resolvedType, message == null ? "" : message))) {
            snapshot.droppedLogs++;
            return;
          }
        }
      }
    }
    Map<String, Object> telemetryFields;
    if (!diagnostic) {
      telemetryFields = Collections.emptyMap();
    } else {
      Map<String, Object> fields = new LinkedHashMap<>();
      ConfigStore cfg = snapshot.config;
      if (cfg != null) {
        boolean active = cfg.simulationActive;
        String wifi = cfg.wifiMode, cell = cfg.cellMode, gnss = cfg.gnssMode;
        Map<String, Object> snap = new LinkedHashMap<>();
        snap.put("simulation_active", active);
        snap.put("wifi_mode", wifi);
        // Effective modes fall back to "passthrough" whenever simulation is inactive.
        snap.put("wifi_effective_mode", active ? wifi : "passthrough");
        snap.put("wifi_custom_network_selected", cfg.selectedWifiNetwork() != null);
        snap.put("cell_mode", cell);
        snap.put("cell_effective_mode", active ? cell : "passthrough");
        snap.put("cell_primary_tower_selected", cfg.selectedCellTower() != null);
        snap.put("gnss_mode", gnss);
        snap.put("gnss_effective_mode", active ? gnss : "passthrough");
        snap.put("gnss_scene_selected", !cfg.gnssScenes.isEmpty());
        fields.putAll(Collections.unmodifiableMap(snap));
      }
      // Caller entries go in last, so they replace snapshot entries with the same key.
      if (map != null) fields.putAll(map);
      telemetryFields = Collections.unmodifiableMap(fields);
    }
    // Non-diagnostic reports carry no fields, even when the caller passed a map.
    snapshot.submit(
        resolvedInstallTag,
        resolvedType,
        priority,
        message,
        cause,
        diagnostic,
        telemetryFields);
  }
}
