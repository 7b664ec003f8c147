/*
 * Collects feature/value pairs in the order they are added and renders them either as JSON through
 * Gson or as a bracketed debug string. Callers fill it with addSelection before calling either
 * output method.
 */
package com.belbeza.lucid.mobile.app.reports.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Selections {

	private List<Selection> selections = new ArrayList<Selection>();

	public Selections() {}

	public class Selection {

		private String feature;

		private String value;

		public Selection(String feature, String value) {
			this.feature = feature;
			this.value = value;
		}

		@Override
		public String toString() {
			return "{feature=" + feature + ",value=" + value + "}";
		}

	}

	public void addSelection(String feature, String value) {
		selections.add(new Selection(feature, value));
	}

	public String toJson() {
		return new Gson().toJson(this, Selections.class);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Selections[");
		for (Selection selection : selections) {
			// Every entry, including the last, is followed by a comma, so two entries print as
			// Selections[{feature=a,value=b},{feature=c,value=d},].
			sb.append(selection.toString()).append(",");
		}
		sb.append("]");
		return sb.toString();
	}

}
