/*
 * Holds the microphone permission name used by MainActivity's permission checks.
 */
package extra.chan.audio.extralimiter;

public final class Manifest {
  public static final class permission {
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
  }
}
