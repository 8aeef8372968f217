/*
 * Finds the name of the current process by reading /proc/<pid>/cmdline, and caches both the pid
 * and the name in static fields for later calls.
 */
package app.process;

import android.os.StrictMode;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reads the process name of the currently running process.
 */
public abstract class ProcessNameReader {
  public static String cachedProcessName;

  public static int cachedPid;

  public static final char[] HEX_DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  public static final char[] HEX_DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  /** Returns the process name of the currently running application process. */
  @Nullable
  public static String getProcessName() {
    if (cachedProcessName == null) {
      if (cachedPid == 0) {
        cachedPid = android.os.Process.myPid();
      }

      // A failed read leaves the name null, so the next call reads the file again, and the pid is
      // reused once set.
      cachedProcessName = readProcessName(cachedPid);
    }
    return cachedProcessName;
  }

  @Nullable
  private static String readProcessName(int pid) {
    String cmdLine = null;
    if (pid > 0) {
      String file = "/proc/" + pid + "/cmdline";
      BufferedReader reader = null;
      try {
        // Disk reads are allowed only while the file is opened, and the caller's StrictMode policy
        // is restored even if opening fails.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
          reader = new BufferedReader(new FileReader(file));
        } finally {
          StrictMode.setThreadPolicy(savedPolicy);
        }
        String line = reader.readLine();
        Intrinsics.checkNotNull(line);
        // String.trim removes leading and trailing characters up to U+0020, which includes the NUL
        // separators of cmdline. An empty file makes readLine return null, and checkNotNull then
        // throws an exception that the IOException handler does not catch.
        cmdLine = line.trim();
      } catch (IOException ignored) {
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ignored) {
          }
        }
      }
    }
    return cmdLine;
  }
}
