package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games (a sign-in service, not served). Its one player is given while the
 * client is connected; otherwise the player calls throw IllegalStateException.
 */
public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";

    public static final class Player {
        private final String displayName;

        Player(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static final class Players {
        /**
         * This stub fixes the player's id and name; Play Games answers with the signed-in
         * account's own player.
         */
        public static final String PLAYER_ID = "stand-in-player-1";
        public static final String PLAYER_NAME = "Stand-in Player";

        public static String getCurrentPlayerId(GoogleApiClient client) {
            requireConnected(client);
            return PLAYER_ID;
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            requireConnected(client);
            return new Player(PLAYER_NAME);
        }

        private static void requireConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
