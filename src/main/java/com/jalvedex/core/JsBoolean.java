package com.jalvedex.core;

/**
 * js boolean
 * 
 */
public final class JsBoolean extends JsValue {

	public JsBoolean() {
		super();
		// Always typed FALSE; getValue returns false and every setter ignores its input.
		setType(JsType.FALSE);
	}

	/**
	 * @return Returns the value.
	 */
	public Boolean getValue() {
		return new Boolean(false);
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(Boolean value) {
		// Nothing to do here
	}

	public void setValue(String value) {
		// Nothing to do here
	}

    public void setValue(Object value) {
        // Nothing to do here
    }
}
