/*
 * Static mutable fields shared by the whole process, so any class can read or change them without
 * holding an instance.
 */
package com.raltalia.buy.bean;

public class FlagBean {
	
	public static String messageflag = "messageflag";
	/**
	 * Starts null until some caller assigns it.
	 */
	public static String receiveUserKey;
	public static Boolean loginflag = false;
	public static Boolean maidaodeflag1 = false;
	public static Boolean couponflag1 = false;
	public static Boolean maidaodeflag2 = false;
	public static Boolean couponflag2 = false;
	public static Boolean shopflag = false;
	public static Boolean broadcastflag = false;
	
}
