/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is not here): onCreate makes the
 * engine and calls configureFlutterEngine; onDestroy calls cleanUpFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

public class g_2 extends Activity {
    private Y0.c_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new Y0.c_2();
        configureFlutterEngine(flutterEngine);
    }

    public Y0.c_2 getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(Y0.c_2 flutterEngine) {}

    public void cleanUpFlutterEngine(Y0.c_2 flutterEngine) {}

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        super.onDestroy();
    }
}
