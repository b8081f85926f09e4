/*
 * Times message handling: handlers check isOpen before reading the clock and call profile to log a
 * "command,millis" line.
 */
package com.server.util;

import org.apache.log4j.Logger;

/**
  *
       记录消息的监听情况
 */
public class Profile {

    private static boolean  open = true ;
    private static Logger log = Logger.getLogger("profile");

    public static void profile(int command,long time){
        log.info(String.format("%d,%s",command,time));
    }

    public  static  void  setOpen(boolean able){
           open = able;
    }

    public static boolean isOpen() {
        return open;
    }
}
