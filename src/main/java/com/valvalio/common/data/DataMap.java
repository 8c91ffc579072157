/*
 * Concrete IData; Connection uses it as Gson's target type for pushed bodies.
 */
package com.valvalio.common.data;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {
	private static final long serialVersionUID = 1L;
}
