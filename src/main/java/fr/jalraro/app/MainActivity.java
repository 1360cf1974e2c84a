/*
 * Registers the app's custom Capacitor plugins, including LikidPlugin, before the bridge activity
 * initializes.
 */
package fr.jalraro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Les plugins doivent être enregistrés avant super.onCreate.
    registerPlugin(FenetrePronotePlugin.class);
    registerPlugin(ImpressionPlugin.class);
    registerPlugin(VerificationPlugin.class);
    registerPlugin(MiseAJourPlugin.class);
    registerPlugin(RetourPlugin.class);
    // LikidPlugin reaches the web layer under the name Likid given by its annotation.
    registerPlugin(LikidPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
