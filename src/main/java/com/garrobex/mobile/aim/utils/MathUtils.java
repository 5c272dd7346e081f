package com.garrobex.mobile.aim.utils;

public final class MathUtils
{
	private MathUtils()
	{
	}
	
	/**
	 * Method that constrains int to fall in a range
	 */
	static public int constrain(int amount, int low, int high)
	{
		// The low bound is checked first. For example, constrain(15, 0, 10) gives 10 and
		// constrain(-3, 0, 10) gives 0.
		return amount < low ? low : (amount > high ? high : amount);
	}
	
	/**
	 * Method that constrains float to fall in a range
	 */
	static public float constrain(float amount, float low, float high)
	{
		return amount < low ? low : (amount > high ? high : amount);
	}
}
