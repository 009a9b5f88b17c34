/*
 * Holds the shared room list behind a class lock: setRooms replaces the contents (null or empty
 * clears them), and getRooms returns a new list of the same room objects.
 */
package com.brametra.mobile.ui.newmain.homeweather;

import com.brametra.mobile.ui.newmain.model.UIRoomInfo;

import java.util.ArrayList;
import java.util.List;

public class RoomCache {
    private static List<UIRoomInfo> rooms = new ArrayList<>();

    public static synchronized void setRooms(List<UIRoomInfo> data) {
        rooms.clear();
        if (data != null && !data.isEmpty()) {
            rooms.addAll(data);
        }
    }

    public static synchronized List<UIRoomInfo> getRooms() {
        return new ArrayList<>(rooms);
    }

    public static synchronized void clear() {
        rooms.clear();
    }
}
