/*
 * On disconnect, drops the player's session and then the anti-cheat state kept for that player id.
 */
package com.server;

import com.server.validate.AntiCheatService;

import org.springframework.stereotype.Service;

/**
 * 玩家断线登出: 移除会话和校验状态
 */
@Service
public class LogoutHandler {

    public void handleLogout(int playerId) {
        SessionManager.getInstance().removeSession(playerId);
        AntiCheatService.getInstance().clear(playerId);
    }
}
