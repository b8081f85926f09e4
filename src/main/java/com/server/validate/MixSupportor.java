/*
 * A global switch and two static sets decide for each command whether it is mixed. The sets are
 * filled from semicolon-separated strings and only grow.
 */
package com.server.validate;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides which commands are mixed, by command section (cmd / 100) minus excluded commands.
 */
public class MixSupportor {
	private static final Set<Integer> includeSection = new HashSet<Integer>();
	private static final Set<Integer> excludeCmd = new HashSet<Integer>();
	private static final AtomicBoolean mixSwitch = new AtomicBoolean(true);

	public static void setShiftSwitch(boolean open){
		mixSwitch.set(open);
	}

	public static void shiftSwitch(){
		mixSwitch.set(!mixSwitch.get());
	}

	public static boolean isOpen(){
		return mixSwitch.get();
	}

	/**
	 * Null or blank input is ignored; a non-numeric entry throws NumberFormatException.
	 */
	public static void setIncludeSection(String sectionStr){
		if(sectionStr == null || sectionStr.trim().length() == 0){
			return;
		}
		for(String str : sectionStr.trim().split(";")){
			includeSection.add(Integer.parseInt(str));
		}
	}


	public static void setExcludeCmd(String cmdStr){
		if(cmdStr == null || cmdStr.trim().length() == 0){
			return;
		}
		for(String str : cmdStr.trim().split(";")){
			excludeCmd.add(Integer.parseInt(str));
		}
	}

	/**
	 * Example: with sections 11 and 27 and command 1106 excluded, 2701 is in section 27 and
	 * passes, 1106 fails, and 1105 passes. While the switch is closed, every command fails.
	 */
	public static boolean checkCmd(int cmd){
		if(!isOpen()){
			return false;
		}
		if(excludeCmd.contains(cmd)){
			return false;
		}
		return includeSection.contains(cmd/100);
	}

	public static void main(String[] args){
		setIncludeSection("11;27");
		setExcludeCmd("1106");
		System.out.println(checkCmd(2701));
	}
}
