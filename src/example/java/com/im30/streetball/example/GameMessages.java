/*
 * Returns the message text, the third field of each entry in UnityPlayer.MESSAGES, and polls those
 * messages until a given one arrives or the time runs out.
 */
package com.im30.streetball.example;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/** The game's side: the messages that reached it through the UnityPlayer stand-in. */
public final class GameMessages {
    private GameMessages() {
    }

    public static List<String> received() {
        List<String> messages = new ArrayList<>();
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] m : UnityPlayer.MESSAGES) {
                messages.add(m[2]);
            }
        }
        return messages;
    }

    public static boolean waitFor(String message, long millis) throws InterruptedException {
        // Polls every 50 ms. The check after the loop still finds a message that arrived during
        // the last sleep.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (received().contains(message)) {
                return true;
            }
        }
        return received().contains(message);
    }
}
