/*
 * Holds the FrontBase type codes, size limits, precisions, component-kind flags and a hex digit
 * table as constants for the driver package; it keeps no changing state.
 */
package com.jalralio.jdbc;

/**
 * All public constant types of FrontBase.
 * All constants are not supposed to be modified.
 */
abstract class FBJTypes {
	
	/**
	 * Type codes run in order from 0 to 23, so each FrontBase type has its own int.
	 */
	static final int FB_PrimaryKey			=  0;
	static final int FB_Boolean				=  1;
	static final int FB_Integer				=  2;
	static final int FB_SmallInteger		=  3;
	static final int FB_Float				=  4;
	static final int FB_Real				=  5;
	static final int FB_Double				=  6;
	static final int FB_Numeric				=  7;
	static final int FB_Decimal				=  8;
	static final int FB_Character			=  9;
	static final int FB_VCharacter			= 10;
	static final int FB_Bit					= 11;
	static final int FB_VBit				= 12;
	static final int FB_Date				= 13;
	static final int FB_Time				= 14;
	static final int FB_TimeTZ				= 15;
	static final int FB_Timestamp			= 16;
	static final int FB_TimestampTZ			= 17;
	static final int FB_YearMonth			= 18;
	static final int FB_DayTime				= 19;
	static final int FB_CLOB				= 20;
	static final int FB_BLOB				= 21;
	static final int FB_TinyInteger			= 22;
	static final int FB_LongInteger			= 23;
	
	// max length of char = INT_MAX - 1
	static final int FBCharacterMaxLength	= (1 << 31) - 2;
	/**
	 * 1 << 31 overflows to Integer.MIN_VALUE, and subtracting 2 wraps round to 2147483646, which
	 * is Integer.MAX_VALUE - 1.
	 */
	static final int FBBitMaxLength			= (1 << 31) - 2;
	static final int FBBLOBMaxLength		= (1 << 31) - 2;
		
	final int FBReal_precision 		= 19;
	final int FBFloat_precision 	= 19;
	final int FBNumeric_precision 	= 19;
	final int FBDouble_precision 	= 38;
	final int FBDecimal_precision 	= 38;
	
	/**
	 * Apart from 0 for unknown, each kind is its own power-of-two bit, so kinds can be OR-ed
	 * together and tested with &.
	 */
	static final int FBCUnknownType				= 0;
	static final int FBCDatabaseManager			= 1;
	static final int FBCUserManager				= 2;
	static final int FBCServer					= 4;
	static final int FBCExec					= 8;
	static final int FBCClientApp				= 16;
	static final int FBCLasso					= 32;
	static final int FBCReplicator				= 64;
	static final int FBCReplicatorClient		= 128;

	/**
	 * Indexed by a 4-bit value from 0 to 15, it gives that value's uppercase hex digit.
	 */
	final char[] heximal = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
}
