/*
 * Checks AntiCheatService against one embedded channel and fixed 8-byte data: serial numbers, the
 * checksum, command exemptions, the global switch and heartbeat rate. The service is a shared
 * singleton, so command lists set here persist, and the switch is restored afterwards.
 */
package com.server.validate;

import static org.junit.Assert.*;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class AntiCheatServiceTest {

    private final AntiCheatService service = AntiCheatService.getInstance();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final byte[] data = {0, 0, 0, 1, 3, -23, 42, -1};

    /** the checksum a client computes from the player's private key */
    private int key(int playerId) {
        int privateKey = service.getPrivateKey(playerId);
        int[] r = {privateKey / 100, privateKey / 10 % 10, privateKey % 10};
        int key = 0;
        for (int i = 0; i < data.length; i++) {
            key += r[i % 3] * (data[i] & 0xff);
        }
        return key;
    }

    private boolean check(int playerId, int cmd, int num, int key) {
        return service.checkPackage(playerId, data, cmd, num, key, channel);
    }

    @Test
    public void serialNumbersCountUpFromTheStartAndTheKeyMustMatch() {
        int num = service.getSerialNum(1).get();
        // The starting serial lies between 1 and 10; each accepted number moves the expected one
        // up by one.
        assertTrue(num >= 1 && num <= 10);
        assertTrue(check(1, 1002, num, key(1)));
        assertFalse("number used again", check(1, 1002, num, key(1)));
        assertTrue(check(1, 1002, num + 1, key(1)));
        assertFalse("wrong key", check(1, 1002, num + 2, key(1) + 1));
    }

    @Test
    public void listedCommandsSkipTheirCheckAndTheSwitchSkipsAll() {
        service.setSafeCmd("500,501");
        service.setNoSerialNumCmd("600");
        int num = service.getSerialNum(2).get();
        // 501 is safe, so key 0 passes, but its serial is still consumed, so 500 with the same
        // number fails.
        assertTrue(check(2, 501, num, 0));
        assertFalse("safe commands still count", check(2, 500, num, 0));
        // 600 skips the serial check, so 77 passes, but a wrong key still fails.
        assertTrue(check(2, 600, 77, key(2)));
        assertFalse("no-serial commands still need the key", check(2, 600, 77, 0));

        // With validation off everything passes; it is switched back on for the other tests.
        service.setValidate(false);
        assertTrue(check(2, 1002, 77, 0));
        service.setValidate(true);
        assertFalse(check(2, 1002, 77, 0));
    }

    @Test
    public void heartBeatingTooOftenFails() {
        // With argument 3, five quick calls pass and the sixth fails.
        assertTrue(service.checkHeart(0));
        for (int i = 0; i < 5; i++) {
            assertTrue(service.checkHeart(3));
        }
        assertFalse(service.checkHeart(3));
    }
}
