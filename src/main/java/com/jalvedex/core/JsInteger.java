package com.jalvedex.core;

/**
 * js integer
 * 
 */
public final class JsInteger extends JsValue {

	private Integer value;

	public JsInteger() {
		super();
		setType(JsType.INTEGER);
	}

	/**
	 * @return Returns the value.
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(Integer value) {
		this.value = value;
	}

	public void setValue(String value) {
		// Surrounding whitespace is trimmed; non-numeric text throws NumberFormatException.
		this.value = new Integer(value.trim());
	}

    public void setValue(Object value) {
        // A non-Integer value throws ClassCastException; null is stored as null.
        this.value = (Integer) value;
    }
}
