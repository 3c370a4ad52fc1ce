package androidx.appcompat.app;

/*
 * Stand-in for androidx.appcompat's AppCompatActivity (served only as an .aar that needs the
 * Android Gradle plugin's resource merging): the restore screen needs only a plain Activity.
 */
public class AppCompatActivity extends android.app.Activity {
}
