/*
 * Validates each client packet per player on the server with three checks: a sequence number that
 * must match and then advance, a checksum weighted by the digits of a per-player key, and a
 * heartbeat rate limit. Per-player state lives in static concurrent maps keyed by player id. It is
 * created on first use and dropped only by clear. Any failed check sends the player a cheat code
 * and kicks them. Two exemption sets are filled from comma-separated strings, and the validate
 * flag lets checkPackage pass everything.
 */
package com.server.validate;

import com.server.SessionManager;
import com.server.util.ServerLogger;
import com.server.util.Util;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AntiCheatService {
	public static final int NUM_ERR = 11;
	public static final int KEY_ERR = 12;
	public static final int HEART_ERR = 13;
	private static AntiCheatService instance = new AntiCheatService();
	private static Map<Integer, AtomicInteger> serialNums = new ConcurrentHashMap<Integer, AtomicInteger>();
	private static Map<Integer, Integer> privateKeys = new ConcurrentHashMap<Integer, Integer>();
	private static Map<Integer, PlayerHeart> hearts = new ConcurrentHashMap<Integer, PlayerHeart>();
	private static Set<Integer> safeCmd = new HashSet<Integer>();
	private static Set<Integer> noSerialNumCmd = new HashSet<Integer>();
	private boolean validate = true;

	private AntiCheatService() {
	}

	public static AntiCheatService getInstance() {
		return instance;
	}

	public void clear(int playerId) {
		serialNums.remove(playerId);
		privateKeys.remove(playerId);
		hearts.remove(playerId);
	}

	/**
	 * The counter starts at a random value from 1 to 10 and is returned as the live object, so
	 * later increments show through every reference to it.
	 */
	public AtomicInteger getSerialNum(int playerId) {
		AtomicInteger num = serialNums.get(playerId);
		if (num == null) {
			int rand = Util.randInt(1, 10);
			num = new AtomicInteger(rand);
			serialNums.put(playerId, num);
		}
		return num;
	}

	/**
	 * The key is a three-digit number from 101 to 998 whose digits become the checksum weights in
	 * checkKey; it stays fixed until clear removes it.
	 */
	public int getPrivateKey(int playerId) {
		Integer key = privateKeys.get(playerId);
		if (key == null) {
			key = Util.randInt(101, 998);
			privateKeys.put(playerId, key);
		}
		return key;
	}

	/**
	 * Checks a request's serial number and key; kicks the player on failure.
	 * 
	 * @param playerId
	 * @param data
	 * @param cmd
	 * @param num
	 * @param key
	 * @param channel
	 * @return true if the package passes validation
	 */
	public boolean checkPackage(int playerId, byte[] data, int cmd, int num, int key, Channel channel) {
		// When validation is switched off, no serial number is consumed and no key is checked.
		if (!validate) {
			return true;
		}
		// Locking on the channel makes the compare-then-increment atomic for one connection, so
		// two packets can't both match the same number.
		synchronized (channel) {
			if (!checkSerialNum(playerId, cmd, num)) {
				return false;
			}
		}
		if (!checkKey(playerId, data, key, cmd)) {
			return false;
		}
		return true;
	}

	/**
	 * Exempt commands neither check nor advance the counter. Example: with the counter at 5, a
	 * packet carrying 5 passes and the counter becomes 6; a following packet carrying 5 again is
	 * kicked with NUM_ERR.
	 */
	private boolean checkSerialNum(int playerId, int cmd, int num) {
		if (noSerialNumCmd.contains(cmd)) {
			return true;
		}
		AtomicInteger serialNum = getSerialNum(playerId);
		if (num == serialNum.get()) {
			serialNum.incrementAndGet();
			serialNums.put(playerId, serialNum);
			return true;
		} else {
			ServerLogger.warn("Check Serial Num Err:", playerId, serialNum, num, cmd);
			kickSysCheat(playerId, NUM_ERR);
			return false;
		}
	}

	private boolean checkKey(int playerId, byte[] data, int key, int cmd) {
		if (safeCmd.contains(cmd)) {
			return true;
		}
		int privateKey = getPrivateKey(playerId);
		int sum = 0;
		int[] r = new int[3];
		// The key's hundreds, tens and ones digits become cyclic weights. Example: key 345 with
		// bytes {10, 200, -1, 7} gives 3*10 + 4*200 + 5*255 + 3*7 = 2126, which must equal key.
		r[0] = privateKey / 100;
		r[1] = privateKey % 100 / 10;
		r[2] = privateKey % 10;
		for (int i = 0; i < data.length; i++) {
			// An empty data array sums to 0, so it passes only when the sent key is 0.
			sum += r[i % 3] * toInt(data[i]);
		}
		if (sum == key) {
			return true;
		} else {
			ServerLogger.warn("Check key err", playerId, privateKey, key);
			kickSysCheat(playerId, KEY_ERR);
			return false;
		}
	}

	/**
	 * Converts a signed byte value to its unsigned value (0-255).
	 * 
	 * @param b
	 * @return
	 */
	private static int toInt(int b) {
		// Example: byte -1 becomes 255 and byte -128 becomes 128.
		return b >= 0 ? b : (b + 256);
	}

	/**
	 * Ids of zero or below are never rate-limited. The first beat only records the time. Each
	 * later beat under 16 s after the previous one adds a failure, and a gap of 16 s or more
	 * resets the count. Example: beats every 10 s fail at 10, 20, 30 and 40 s, and the beat at 50
	 * s kicks.
	 */
	public boolean checkHeart(int playerId) {
		if (playerId <= 0) {
			return true;
		}
		PlayerHeart heart = hearts.get(playerId);
		if (heart == null) {
			heart = new PlayerHeart();
			heart.lastTime = System.currentTimeMillis();
			hearts.put(playerId, heart);
			return true;
		} else {
			if (System.currentTimeMillis() - heart.lastTime < 1000 * 16) {
				heart.failTime++;
				if (heart.failTime >= 5) {
					ServerLogger.warn("heart validate err!", playerId, (System.currentTimeMillis() - heart.lastTime));
					kickSysCheat(playerId, HEART_ERR);
					return false;
				}
			} else {
				heart.failTime = 0;
			}
			// The time is refreshed on every passing beat, so each gap is measured from the
			// previous beat.
			heart.lastTime = System.currentTimeMillis();
			hearts.put(playerId, heart);
			return true;
		}
	}

	/**
	 * The code is sent through sendMsg before kick is called.
	 */
	public void kickSysCheat(int playerId, int code) {
		IntParam result = new IntParam();
		result.param = code;
		// 1007: system cheat message to the client
		SessionManager.getInstance().sendMsg(1007, result, playerId);
		SessionManager.getInstance().kick(playerId);
	}

	/**
	 * Entries must be bare integers; a blank or padded entry makes Integer.valueOf throw, keeping
	 * any entries added before it. The set only grows.
	 */
	public void setSafeCmd(String cmd) {
		String[] cmds = cmd.split(",");
		for (String c : cmds) {
			safeCmd.add(Integer.valueOf(c));
		}
	}

	public void setNoSerialNumCmd(String cmd) {
		String[] cmds = cmd.split(",");
		for (String c : cmds) {
			noSerialNumCmd.add(Integer.valueOf(c));
		}
	}

	public void setValidate(boolean v) {
		validate = v;
	}

	public boolean isValidate() {
		return validate;
	}

}
