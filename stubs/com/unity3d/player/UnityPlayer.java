package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): it keeps every message sent to
 * the game, in order, as {object, method, message}, so a test or the example can read them.
 */
public class UnityPlayer {
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String object, String method, String message) {
        MESSAGES.add(new String[] {object, method, message});
    }
}
