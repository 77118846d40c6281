package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
final class PodcastPreferences {

  static final String PLAYER_TYPE = "player_type";

  /**
   * The stored player type (its enum name), STREAM when none is stored.
   */
  static PlayerType getPlayerType(Context context) {
    String value = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE, PlayerType.STREAM.name());
    return PlayerType.valueOf(value);
  }
}
