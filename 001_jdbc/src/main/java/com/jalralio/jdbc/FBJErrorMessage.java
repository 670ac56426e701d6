/*
 * Holds one server error as code, kind and info strings, and classifies it by the first two
 * characters of kind.
 */
package com.jalralio.jdbc;

class FBJErrorMessage {

	private String code;
	private String kind;
	private String info;

	protected FBJErrorMessage(String aCode, String aKind, String info) {
		code = aCode;
		kind = aKind;
		this.info = info;
	}

	protected String getCode() {
		return code;
	}

	/**
	 * Throws NumberFormatException if the code is not a decimal integer.
	 */
	protected int getCodeNum() {
		return Integer.parseInt(code);
	}

	protected String getKind() {
		return kind;
	}

	protected String getInfo() {
		return info;
	}

	/**
	 * Only a kind starting with CC counts as a warning; kind needs at least two characters or
	 * charAt throws.
	 */
	protected boolean isWarning() {
		if (kind.charAt(0) == 'C' && kind.charAt(1) == 'C') {
			return true;
		}
		return false;
	}

	protected String getErrorType() {
		char one = kind.charAt(0);
		char two = kind.charAt(1);

		if (one == 'S' && two == 'Y') {
			return "Syntax error";
		} else if (one == 'S' && two == 'E') {
			return "Semantic error";
		} else if (one == 'C' && two == 'C') {
			return "Completion condition";
		} else if (one == 'E' && two == 'C') {
			return "Exception condition";
		} else if (one == 'C' && two == 'O') {
			return "Connection error";
		} else if (one == 'L' && two == 'E') {
			return "License error";
		} else {
			// Any other prefix falls through to the literal "Huh?".
			return "Huh?";
		}
	}
}
