/*
 * Four conditions numbered 1 to 4. A static map is built once when the class loads, so
 * valueOf(int) can find a constant by its number without a search.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.HashMap;
import java.util.Map;

public enum ConditionMet {

	C1 (1),
	C2 (2),
	C3 (3),
	C4 (4);
	
	private int condition;
	private static Map<Integer, ConditionMet> map = new HashMap<Integer, ConditionMet>();

	ConditionMet(final int condition) { this.condition = condition; }

	public int getCondition() { return condition; }
	
	static {
		for (ConditionMet conditionMet : ConditionMet.values()) { 
			map.put(conditionMet.condition, conditionMet);
		} 
	}
	
	/**
	 * Overloads the built-in valueOf(String). A number with no constant, such as 0 or 5, gives
	 * null rather than an exception.
	 */
	public static ConditionMet valueOf(int condition) {
		return map.get(condition);
	}
}
