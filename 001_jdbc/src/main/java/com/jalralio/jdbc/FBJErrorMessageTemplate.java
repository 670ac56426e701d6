package com.jalralio.jdbc;

class FBJErrorMessageTemplate {

	private String classCode;
	private String subclassCode;
	private String message;

	protected FBJErrorMessageTemplate(String classCodet, String subclassCodet, String mesaget) {
		// A field starting with '"' is a quoted placeholder: the class code becomes "00", the
		// subclass "000", and the message loses its surrounding quotes. Empty arguments throw
		// StringIndexOutOfBoundsException.
		classCode = classCodet.charAt(0) == '"' ? "00" : classCodet;
		subclassCode = subclassCodet.charAt(0) == '"' ? "000" : subclassCodet;
		message = mesaget.charAt(0) == '"' ? mesaget.substring(1, mesaget.length() - 1) : mesaget;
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

	protected String getSQLState() {
		// For example, "12" and "345" give "12345".
		return classCode + subclassCode;
	}

	public String toString() {
		return classCode + " " + subclassCode + " " + message;
	}
}
