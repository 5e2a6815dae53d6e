/*
 * Keys for intent extras passed between activities and fragments, each string equal to its
 * constant's name. EXTRA_PHRASE_ENTRY_POS holds the same string as the key in Def, so both name
 * one extra.
 */
package com.mivavo.learningkorean.common;

public class DefMessage {
	//EXTRA FOR ACTIVTY/FRAGMENT
	public static final String EXTRA_CATEGOEY_LEVEL = "EXTRA_CATEGOEY_LEVEL";
	public static final String EXTRA_PHRASE_RAN2_ENTRY = "EXTRA_PHRASE_RAN2_ENTRY";
	public static final String EXTRA_PHRASE_RAN3_ENTRY = "EXTRA_PHRASE_RAN3_ENTRY";
	public static final String EXTRA_PHRASE_RAN4_ENTRY = "EXTRA_PHRASE_RAN4_ENTRY";
	public static final String EXTRA_PHRASE_ENTRY = "EXTRA_PHRASE_ENTRY";
	public static final String EXTRA_PHRASE_ENTRY_POS = "EXTRA_PHRASE_ENTRY_POS";
	public static final String EXTRA_POSITION_PHRASE_ENTRY = "EXTRA_POSITION_PHRASE_ENTRY";
	
	public static final String EXTRA_PHRASE_LIST_DATA = "EXTRA_PHRASE_LIST_DATA";
	
	public static final String EXTRA_PHRASE_OF_SEARCH = "EXTRA_PHRASE_OF_SEARCH";
}
