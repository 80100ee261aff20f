/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is not here): onCreate makes the
 * engine and calls configureFlutterEngine; onDestroy calls cleanUpFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        super.onDestroy();
    }
}
