package com.zentalia.game;

public class AppIndexingData {
    // the deep link the game was opened with, waiting for the engine
    private static String _data = "";

    public static String getData() {
	return _data;
    }

    public static void setData(String data) {
	_data = data;
    }
}
