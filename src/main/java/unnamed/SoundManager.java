/*
 * Loads sixty sound clips from numbered resources into memory when constructed, and plays one
 * sound at a time through a single shared current player. A play request records the id and loop
 * flag, then either restarts the current player when the same id was played last, or stops and
 * releases it and starts the new sound. Four ids get players created once at load and reused;
 * every other id gets a fresh player per play. Looping works by registering the instance as a
 * listener, and the end-of-media event restarts or resets the player according to restartOnEnd.
 * All state is static and shared, the constructor must run before any playback because it
 * allocates the arrays that loading fills, and failures are appended to GameScreen.errorLog
 * instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements PlayerListener {
    /**
     * Incremented only by a loadSound call that stored its entry; loadSounds compares it with 60
     * afterwards.
     */
    public static int loadedCount = 0;
    public static int currentSoundId;
    public static boolean looping;
    /**
     * Ids whose players are created once during loading; an id's position here is its slot in
     * cachedPlayers.
     */
    public static final int[] cachedIds = {12, 13, 14, 15};
    /**
     * Volume step from 0 to 5; applyVolume turns the default 4 into level 80.
     */
    private static int volume = 4;
    public static boolean enabled = true;
    public static SoundEntry[] sounds = null;
    public static Player[] cachedPlayers = null;
    public static Player currentPlayer = null;
    /**
     * Stays -1 until the first playCached call, which sets it to the requested id even when
     * starting failed.
     */
    public static int lastPlayedId = -1;
    /**
     * Read by playerUpdate at end of media to choose between restarting and resetting the current
     * player.
     */
    public static boolean restartOnEnd = false;
    /**
     * Limits playEntry's retry to one nested call.
     */
    private boolean retrying;

    private void loadSounds() {
        try {
            // Ids 0 to 3 come from resources 155 to 158.
            for (int index = 0; index < 4; ++index) {
                loadSound(index + 0, 1, index + 155);
            }

            loadSound(4, 1, 161);
            loadSound(5, 1, 162);
            loadSound(6, 1, 163);
            loadSound(7, 1, 164);
            loadSound(8, 1, 159);
            loadSound(9, 1, 160);
            loadSound(15, 1, 170);
            loadSound(10, 3, 165);
            loadSound(11, 3, 166);
            loadSound(12, 3, 167);
            loadSound(13, 3, 168);
            loadSound(14, 3, 169);

            // Ids 0 to 59 are each filled once: 4 + 6 + 1 + 5 above, then 13 + 16 + 11 + 4 in
            // these loops, giving the 60 checked below.
            int index;
            // For example, index 0 loads id 16 from resource 111 and index 12 loads id 28 from
            // resource 123.
            for (index = 0; index < 13; ++index) {
                loadSound(16 + index, 3, index + 111);
            }

            for (index = 0; index < 16; ++index) {
                loadSound(29 + index, 3, index + 124);
            }

            for (index = 0; index < 11; ++index) {
                loadSound(45 + index, 3, index + 140);
            }

            for (index = 0; index < 4; ++index) {
                loadSound(56 + index, 3, index + 151);
            }
        } catch (Exception e) {
            System.out.println("Exception loading sounds");
            System.out.println(e.toString());
        }

        // Any clip whose resource read returned null or threw leaves the count short, and that
        // shortfall is logged.
        if (loadedCount != 60) {
            GameScreen.errorLog = GameScreen.errorLog + "Not all sounds loaded: " + loadedCount + " / " + 60 + ", ";
        }

    }

    public SoundManager() {
        initArrays();
        loadSounds();
    }

    /**
     * Returns the position of the first match, or -1 when the value is absent.
     */
    private static int indexOf(int value, int[] values) {
        for (int index = 0; index < values.length; ++index) {
            if (value == values[index]) {
                return index;
            }
        }

        return -1;
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Does nothing for a null player or one without a volume control; the level is not range
     * checked here, so setVolume is the only guard.
     */
    private static void applyVolume(Player player, int level) {
        try {
            if (player == null) {
                return;
            }

            VolumeControl control;
            if ((control = (VolumeControl) player.getControl("VolumeControl")) == null) {
                System.out.println("No volume control!");
                return;
            }

            // volume steps 0..5 map to 0..100
            level = 100 * level / 5;
            control.setLevel(level);
        } catch (Exception e) {
            System.out.println("Exception setting volume for sound!");
            System.out.println(e.toString());
            return;
        }
    }

    /**
     * Values outside 0 to 5 are ignored without notice, and the new step only reaches players when
     * applyVolume next runs.
     */
    public static void setVolume(int newVolume) {
        if (newVolume >= 0 && newVolume <= 5) {
            volume = newVolume;
        }

    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    public static void toggleEnabled() {
        enabled = !enabled;
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Only looped plays register this listener; end of media restarts the player while
     * restartOnEnd is set and otherwise resets it.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if ("endOfMedia".equals(event)) {
            if (restartOnEnd) {
                restartCurrentPlayer();
            } else {
                resetCurrentPlayer();
            }

        }
    }

    private static void initArrays() {
        cachedPlayers = new Player[cachedIds.length];
        sounds = new SoundEntry[60];
    }

    /**
     * The choice rests on lastPlayedId, not on the player object: players for uncached ids are
     * closed and dropped, while cached players are rewound to zero and kept for reuse.
     */
    private static void resetCurrentPlayer() {
        if (currentPlayer != null) {
            if (indexOf(lastPlayedId, cachedIds) == -1) {
                currentPlayer.close();
                currentPlayer = null;
                try {
                    // Garbage collection followed by a short pause gives the platform time to free
                    // the closed player's resources.
                    Runtime.getRuntime().gc();
                    Thread.sleep(50L);
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>sleep: " + e.toString() + ", ";
                }
            } else {
                try {
                    // A MediaException from rewinding is ignored; any other exception is logged.
                    currentPlayer.setMediaTime(0L);
                } catch (MediaException e) {
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>ClearUpCurrentPlayer->setMediaTime(0) : " + e.toString();
                }
            }
        }

    }

    /**
     * Builds a new player from the entry's bytes and moves it through realize, prefetch and start,
     * logging each failing step and carrying on. If createPlayer fails and currentPlayer is null,
     * the getState call below throws, the outer catch logs it and the method returns null.
     */
    private Player playEntry(SoundEntry entry, boolean loop) {
        try {
            try {
                currentPlayer = Manager.createPlayer(new ByteArrayInputStream(entry.data), entry.getMimeType());
                if (loop) {
                    restartOnEnd = true;
                    currentPlayer.addPlayerListener(this);
                } else {
                    restartOnEnd = false;
                }
            } catch (Exception e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E_X>" + e.toString();
            }

            try {
                currentPlayer.realize();
            } catch (MediaException e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->realize(): " + e.toString();
            } catch (Exception e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->realize(): " + e.toString();
            }

            try {
                currentPlayer.prefetch();
            } catch (MediaException e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->prefetch() failed in playFile(): " + e.toString();
            } catch (Exception e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->prefetch() failed in playFile(): " + e.toString();
            }

            try {
                currentPlayer.start();
            } catch (MediaException e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->start(): " + e.toString();
            } catch (Exception e) {
                GameScreen.errorLog = GameScreen.errorLog + "<E>playFile()->start(): " + e.toString();
            }

            applyVolume(currentPlayer, volume);
            // player did not start (still prefetched): recreate it and try again, once
            if (currentPlayer.getState() == Player.PREFETCHED && !retrying) {
                currentPlayer.close();
                currentPlayer = null;
                // The flag stops the nested call from retrying again, and it is cleared once that
                // call returns.
                retrying = true;
                currentPlayer = playEntry(entry, loop);
                retrying = false;
            }

            return currentPlayer;
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + "playFile(" + entry + ", " + loop + "); Exception: " + e.toString();
            return null;
        }
    }

    /**
     * Stops, realizes, rewinds to zero, reapplies the volume and starts the current player again;
     * returns true only when start succeeds.
     */
    private static boolean restartCurrentPlayer() {
        try {
            currentPlayer.stop();
        } catch (Exception e) {
            System.out.println("pCurrentPlayer.stop() threw :" + e.toString());
        }

        try {
            currentPlayer.realize();
        } catch (Exception e) {
            System.out.println("realizing caused an exception");
            GameScreen.errorLog = GameScreen.errorLog + "pCurrentPlayer.realize(): " + e.toString();
        }

        try {
            currentPlayer.setMediaTime(0L);
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + "Error setting media time : " + e.toString();
        }

        try {
            applyVolume(currentPlayer, volume);
            currentPlayer.start();
            return true;
        } catch (Exception e) {
            System.out.println("starting caused an exception");
            GameScreen.errorLog = GameScreen.errorLog + "pCurrentPlayer.start(): " + e.toString();
            return false;
        }
    }

    /**
     * Returns true only when the requested id equals lastPlayedId and the restart succeeded; in
     * every other case currentPlayer ends up null.
     */
    public static boolean stopSound(int soundId) {
        restartOnEnd = false;

        try {
            if (currentPlayer != null) {
                // the same sound is requested again: restart it instead of stopping
                if (lastPlayedId != -1 && lastPlayedId == soundId) {
                    // Carries playSound's loop flag over, so a repeated looped sound keeps looping
                    // after the restart.
                    restartOnEnd = looping;
                    return restartCurrentPlayer();
                }

                restartOnEnd = false;
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }

                resetCurrentPlayer();
            }
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + "Error stopping sound - " + e.toString();
        }

        // Clearing the field does not remove a cached player from cachedPlayers, so it can be used
        // again later.
        currentPlayer = null;
        return false;
    }

    public final void play(int soundId) {
        playSound(soundId, false);
    }

    /**
     * currentSoundId and looping are set before the enabled and volume check, so the getters
     * report the last request even while sound is muted.
     */
    public final void playSound(int soundId, boolean loop) {
        currentSoundId = soundId;
        looping = loop;

        System.out.println("Play(" + soundId + ");");
        if (!enabled || volume == 0) {
            return;
        }

        restartOnEnd = loop;
        boolean restarted = false;

        try {
            restarted = stopSound(soundId);
        } catch (Exception e) {
            System.out.println("Exception in stopping sound");
        }
        // Id -1 only stops the current sound, and a successful restart needs no new player.
        if (!restarted && soundId != -1) {
            playCached(soundId, loop);
        }

    }

    /**
     * The condition accepts only types 1, 2 and 3; a missing entry, type 0 or any other type
     * yields null.
     */
    private Player playUncached(int soundId, boolean loop) {
        try {
            if (sounds[soundId] == null) {
                return null;
            } else if (!(sounds[soundId].type == 0 || sounds[soundId].type != 1 && sounds[soundId].type != 2 && sounds[soundId].type != 3)) {
                return playEntry(sounds[soundId], loop);
            } else {
                return null;
            }
        } catch (Exception e) {
            GameScreen.errorLog = "playing sound e2 - " + e.toString();
            return null;
        }
    }

    /**
     * Cached ids reuse their stored player, and a looped play adds this listener to it again each
     * time; other ids go through playUncached.
     */
    private void playCached(int soundId, boolean loop) {
        try {
            int cacheIndex;
            if ((cacheIndex = indexOf(soundId, cachedIds)) != -1) {
                if (cachedPlayers[cacheIndex] == null) {
                    // The error is logged but not handled, so a null cached player makes the next
                    // call throw into the outer catch.
                    GameScreen.errorLog = GameScreen.errorLog + "<E> apCachedPlayer[" + cacheIndex + "] == null, sound hasn't been cached properly!";
                }

                currentPlayer = cachedPlayers[cacheIndex];
                if (loop) {
                    restartOnEnd = true;
                    currentPlayer.addPlayerListener(this);
                }

                try {
                    currentPlayer.realize();
                } catch (MediaException e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>PlaySoundEffect(int, bo)->realize(): " + e.toString();
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>PlaySoundEffect(int, bo)->realize(): " + e.toString() + "(S" + currentPlayer.getState() + "), ";
                }

                try {
                    currentPlayer.prefetch();
                } catch (MediaException e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>PlaySoundEffect(int, bo)->prefetch(): " + e.toString();
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>PlaySoundEffect(int, bo)->prefetch(): " + e.toString() + "(S" + currentPlayer.getState() + "), ";
                }

                try {
                    currentPlayer.start();
                } catch (MediaException e) {
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>PlaySoundEffect(int, bo)->start(): " + e.toString() + "(S" + currentPlayer.getState() + "), ";
                }

                applyVolume(currentPlayer, volume);
            } else {
                currentPlayer = playUncached(soundId, loop);
            }
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + "PlaySoundEffect(" + soundId + ", " + loop + ");" + e.toString();
        }

        lastPlayedId = soundId;
    }

    /**
     * Id -1 is skipped and counts as not loaded, as does a null resource read.
     */
    private static void loadSound(int soundId, int type, int resourceId) {
        if (soundId == -1) {
            return;
        }

        try {
            byte[] bytes;
            if ((bytes = HostGame.canvas.readResource(resourceId)) == null) {
                System.out.println("CreateSound(); LOAD FAILED!");
                return;
            }

            // The entry is stored before the cached player is created, so a failure there is
            // logged and the clip still counts as loaded.
            sounds[soundId] = new SoundEntry(type, bytes);
            int cacheIndex;
            // frequently used sounds get a pre-created player
            if ((cacheIndex = indexOf(soundId, cachedIds)) != -1) {
                try {
                    // The cached player reads from its own stream over the same byte array that
                    // the entry keeps.
                    ByteArrayInputStream stream = new ByteArrayInputStream(sounds[soundId].data);
                    cachedPlayers[cacheIndex] = Manager.createPlayer(stream, sounds[soundId].getMimeType());
                } catch (Exception e) {
                    GameScreen.errorLog = GameScreen.errorLog + "<E>CreateSound(" + soundId + ", " + type + ", " + resourceId + "); - " + e.toString();
                }
            }
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + "<E2>CreateSound(" + soundId + ", " + type + ", " + resourceId + "); - " + e.toString();
            return;
        }

        ++loadedCount;
    }

    /**
     * Returns the id of the latest request, whether or not it produced sound.
     */
    public static int getCurrentSoundId() {
        return currentSoundId;
    }

    public static boolean isLooping() {
        return looping;
    }
}
