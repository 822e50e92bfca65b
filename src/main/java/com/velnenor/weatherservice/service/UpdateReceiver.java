/*
 * Forwards two broadcast actions to WeatherService as service intents. A timer tick is restarted
 * with the same action. A location change is repackaged with its Location under the service's own
 * extra key. Any other action is ignored.
 */
package com.velnenor.weatherservice.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

/**
 * Broadcast receiver class which captures timer events and location changes.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service receives the same action string, so its own handling decides what a timer
        // tick does.
        if (intent.getAction().equals("com.velnenor.weatherservice.action.ACTION_TIMER")) {
            Intent updateServiceIntent = new Intent(context,
                    WeatherService.class);

            updateServiceIntent.setAction("com.velnenor.weatherservice.action.ACTION_TIMER");
            context.startService(updateServiceIntent);
        } else if (intent.getAction().equals("com.velnenor.weatherservice.action.ACTION_LOCATION_CHANGE")) {
            // A location-change broadcast without the "location" extra starts nothing.
            if (!intent.hasExtra("location")) {
                return;
            }
            Bundle extras = intent.getExtras();
            Location location = (Location) extras.get("location");
            // A null location value is dropped as well, so the service is only started with a real
            // position.
            if (location != null) {
                Intent updateServiceIntent = new Intent(context,
                        WeatherService.class);
                updateServiceIntent.putExtra("com.velnenor.weatherservice.extra.EXTRA_KEY_LOCATION", location);
                updateServiceIntent.setAction("com.velnenor.weatherservice.action.ACTION_LOCATION_CHANGE");
                context.startService(updateServiceIntent);
            }
        } // else ignore
    }
}
