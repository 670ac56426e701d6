/*
 * Holds one SQLSTATE template as class code, subclass code and message text.
 */
package com.jalralio.jdbc;

class FBJErrorMessageTemplate {

	private String classCode;
	private String subclassCode;
	private String message;

	protected FBJErrorMessageTemplate(String aClassCode, String aSubclassCode, String aMessage) {
		// A value starting with a quote is treated as empty: the codes become "00" and "000", and
		// a quoted message loses its first and last characters.
		classCode = aClassCode.charAt(0) == '"' ? "00" : aClassCode;
		subclassCode = aSubclassCode.charAt(0) == '"' ? "000" : aSubclassCode;
		message = aMessage.charAt(0) == '"' ? aMessage.substring(1, aMessage.length() - 1) : aMessage;
	}

	protected String getClassCode() {
		return classCode;
	}

	protected String getSubClassCode() {
		return subclassCode;
	}

	protected String getMessage() {
		return message;
	}

	/**
	 * "00" and "000" concatenate to "00000".
	 */
	protected String getSQLState() {
		return classCode + subclassCode;
	}

	public String toString() {
		return classCode + " " + subclassCode + " " + message;
	}
}
