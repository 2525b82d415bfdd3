package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {
	private static final Random RANDOM = new Random();

	/**
	 * Returns a random int from 0 to n - 1.
	 */
	public static int getIntRandomZeroTo(int n) {
		return RANDOM.nextInt(n);
	}
}
