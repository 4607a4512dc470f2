package com.garroro.aimsmobile.data.reports;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One printed page of a report: values by exact field name. A value may be null.
 */
public class ReportPage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void Add(String key, Object value) {
		values.put(key, value);
	}

	public boolean Contains(String key) {
		return values.containsKey(key);
	}

	public Object getValue(String key) {
		return values.get(key);
	}
}
