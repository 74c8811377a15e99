package com.jalvedex.core;

/**
 * js date
 * 
 */
public final class JsDate extends JsValue {

	private java.util.Date date;

	public JsDate() {
		super();
		setType(JsType.DATE);
	}

	/**
	 * @return Returns the value.
	 */
	public java.util.Date getValue() {
		return date;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(String value) {
		// Date.parse throws IllegalArgumentException on unparseable text; null throws before
		// parsing.
		value = value.trim();
		setValue(new java.util.Date(java.util.Date.parse(value)));
	}

	/**
	 * @param date
	 *            The value to set.
	 */
	public void setValue(java.util.Date date) {
		this.date = date;
	}

    public void setValue(Object value) {
        // A non-Date value throws ClassCastException.
        setValue((java.util.Date) value);
    }
}
