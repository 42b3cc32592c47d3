import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

// Sound and vibration: an MMAPI player for each of the game's sounds, and the phone's vibrator.
// soundOn and vibraOn are the player's choices, kept in the record store by MenuScreen.
public final class Settings {

    public static boolean soundSupported;

    public static boolean vibraSupported;

    public static boolean soundOn;

    public static boolean vibraOn;

    private static Player[] players;

    /**
     * Id of the sound started last, -1 when none.
     */
    private static int current = -1;

    private static boolean prefetchPlayers;

    /**
     * MIDP 2.0 phones carry the MMAPI audio players and Display.vibrate, so both count as supported
     * where their classes are present. With prefetch set, preload also fetches each sound's data.
     */
    public static void init(boolean prefetch) {
        prefetchPlayers = prefetch;
        try {
            // A presence test: a missing class throws, and sound stays off.
            Class.forName("javax.microedition.media.Manager");
            soundSupported = true;
        } catch (Throwable e) {
            soundSupported = false;
        }
        // Display.vibrate is part of MIDP 2.0 itself.
        vibraSupported = true;
    }

    /**
     * Makes a player for each name from the resource name + ".wav"; a sound that cannot be played
     * here stays silent. The index in names is the id play takes.
     */
    public static void preload(String[] names) {
        players = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                InputStream in = MainMidlet.openResource(names[i] + ".wav");
                players[i] = javax.microedition.media.Manager.createPlayer(in, "audio/x-wav");
                // Realized here, so play starts quicker. Prefetching also fetches the data up
                // front, at the cost of memory.
                players[i].realize();
                if (prefetchPlayers) {
                    players[i].prefetch();
                }
            } catch (Throwable e) {
                players[i] = null;
            }
        }
    }

    /**
     * Plays sound id once, or over and over when looped. With keepIfPlaying, a sound already
     * playing goes on instead of starting again. Explosions, bites and game over also vibrate
     * while vibra is on.
     */
    public static void play(int id, boolean looped, boolean keepIfPlaying) {
        // Vibrates 600 ms for game over and 200 ms for the others, even with sound off.
        if (vibraOn && (id == 2 || id == 3 || id == 5)) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(id == 5 ? 600 : 200);
            } catch (Throwable e) {
            }
        }
        if (!soundOn || players == null || id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        try {
            if (keepIfPlaying && current == id && players[id].getState() == Player.STARTED) {
                return;
            }
            // One sound at a time: the current one stops first.
            stop(false);
            // Rewound so a replay starts from the beginning.
            players[id].setMediaTime(0);
            // -1 loops without end in MMAPI.
            players[id].setLoopCount(looped ? -1 : 1);
            players[id].start();
            current = id;
        } catch (Throwable e) {
        }
    }

    /** Stops the sound playing now, or with all set, every player. */
    public static void stop(boolean all) {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && (all || i == current)) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
        // Reset even when a stop threw.
        current = -1;
    }

    public static void close() {
        stop(true);
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
        // After close, play and stop do nothing until preload runs again.
        players = null;
    }
}
