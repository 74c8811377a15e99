/*
 * Holds a script string value as bytes, converting between String and bytes with the platform
 * default charset and passing the data through ImageUtils.decoder when the boolean flags select
 * it.
 */
package com.jalvedex.core;

/**
 * js string
 * 
 */
public final class JsString extends JsValue {

	/**
	 * Stays null until a setValue call, so reading the value before then throws
	 * NullPointerException when the String is built from it.
	 */
	private byte[] bytes;
	private StringBuilderHolder builder;

	public JsString() {
		super();
		setType(JsType.DATA);
		builder = new StringBuilderHolder();
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return getValue(true);
	}

	/**
	 * decode || not
	 * 
	 * @param decode
	 * @return String
	 */
	public String getValue(boolean decode) {
		builder.newBuilder();
		if (decode) {
			builder.getBuilder().append(ImageUtils.decoder.decodeString(new String(bytes)));
		} else {
			builder.getBuilder().append(new String(bytes));
		}
		return builder.getBuilder().toString();
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setValue(String value, boolean encode) {
		if (!encode) {
			bytes = ImageUtils.decoder.encode(value.getBytes()).getBytes();
		} else {
			bytes = value.getBytes();
		}
	}

	/**
	 * Passes true, so the string's bytes are stored as they are, without going through the
	 * decoder.
	 */
	public void setValue(String value) {
		setValue(value, true);
	}

	/**
	 * @param bytes
	 *            The value to set.
	 */
	public void setValue(byte[] bytes, boolean encode) {
		if (!encode) {
			this.bytes = ImageUtils.decoder.encode(bytes).getBytes();
		} else {
			this.bytes = bytes;
		}
	}

    /**
     * Any argument that is not a String fails this cast with ClassCastException.
     */
    public void setValue(Object value) {
        setValue((String) value, true);
    }
}
