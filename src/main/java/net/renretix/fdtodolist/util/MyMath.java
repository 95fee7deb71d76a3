package net.renretix.fdtodolist.util;

import java.math.BigDecimal;

/**
 * 金额计算
 */
public class MyMath {

	/**
	 * Rounds an amount to whole cents, half up: 31.499 gives 31.5, 0.125 gives 0.13. The float is
	 * read through its decimal text, so 10.5 * 3 stays 31.5.
	 */
	public static float getDecimalMoney(float money) {
		BigDecimal bd = new BigDecimal(String.valueOf(money));
		return bd.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}
}
