package mivavo.lib.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UtilRandom {

	private static final Random RANDOM = new Random();

	/** A random int in [min, max], both ends included. */
	public static int random(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}

	/** A random index in [min, max] other than avoid, or any index there when none other is left. */
	public static int getRandomIndex(int avoid, int min, int max) {
		return getRandomIndex(avoid, avoid, avoid, min, max);
	}

	public static int getRandomIndex(int avoid1, int avoid2, int min, int max) {
		return getRandomIndex(avoid1, avoid2, avoid2, min, max);
	}

	public static int getRandomIndex(int avoid1, int avoid2, int avoid3, int min, int max) {
		List<Integer> left = new ArrayList<Integer>();
		for (int i = min; i <= max; i++) {
			if (i != avoid1 && i != avoid2 && i != avoid3)
				left.add(i);
		}
		if (left.isEmpty())
			return random(min, max);
		return left.get(RANDOM.nextInt(left.size()));
	}
}
