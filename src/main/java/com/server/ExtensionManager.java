/*
 * Maps command numbers to annotated handler methods found on Spring beans and invokes them by
 * reflection. Spring calls setApplicationContext before afterPropertiesSet. afterPropertiesSet
 * scans every bean carrying Extension for public Command methods and only then publishes the
 * static instance, so getInstance returns null until the scan finishes. Handlers receive the
 * player id and the decoded parameter, plus the channel when marked UnLogin. getParamObj creates
 * that parameter from the handler's second parameter type.
 */
package com.server;

import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.util.ServerLogger;

import io.netty.channel.Channel;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ExtensionManager implements ApplicationContextAware, InitializingBean {
    /**
     * Filled once during afterPropertiesSet and only read afterwards.
     */
    private Map<Integer, CommandObject> commands = new HashMap<Integer, CommandObject>();

    private static ExtensionManager instance = null;

    private ApplicationContext applicationContext;

    private LogoutHandler logoutHandler;

    public Object getParamObj(int cmd) {
        // RELAY_CMD always yields a fresh RelayProtocol without consulting the handler table.
        if (cmd == RelayProtocol.RELAY_CMD) {
            return new RelayProtocol();
        }
        // An unknown cmd leaves obj null; the resulting exception is caught, logged and turned
        // into null. The same happens for a handler with fewer than two parameters. A
        // non-IProtocol parameter type returns null without logging.
        CommandObject obj = commands.get(cmd);
        try {
            Class<?> paramType = obj.method.getParameterTypes()[1];

            if (IProtocol.class.isAssignableFrom(paramType)) {
                return paramType.newInstance();
            } else return null;

        } catch (Exception e) {
            ServerLogger.err(e, "Get Cmd Param Object err!" + cmd);
            return null;
        }
    }

    private ExtensionManager() {
    }

    private void initWithSpring() {
        Map<String, Object> handlerMap = applicationContext.getBeansWithAnnotation(Extension.class);
        for (Object handler : handlerMap.values()) {
            Class<?> clazz = handler.getClass();
            // getMethods lists only public methods, inherited ones included, so a Command
            // annotation on a non-public method is never registered.
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                Command methodAnno = method.getAnnotation(Command.class);
                if (methodAnno != null) {
                    int cmd = methodAnno.value();
                    // Each command number may belong to one method in the whole application. A
                    // second claim throws, which fails this bean's initialization.
                    if (commands.containsKey(cmd)) {
                        throw new RuntimeException("Found Same Extension Method:" + cmd);
                    }
                    commands.put(cmd, new CommandObject(handler, method));
                }
            }
        }
    }

    public static ExtensionManager getInstance() {
        return instance;
    }

    public CommandObject getCmd(int cmd) {
        return this.commands.get(cmd);
    }

    public Object execCommand(int playerId, int cmd, Object param) {
        Channel channel = SessionManager.getInstance().getChannel(playerId);
        // Returns null without invoking anything when the player has no registered channel or it
        // is closed.
        if (channel == null || !channel.isActive()) return null;
        return execCommand(channel, playerId, cmd, param);
    }

    public Object execCommand(Channel channel, int playerId, int cmd, Object param) {
        try {
            CommandObject cmdHandler = commands.get(cmd);
            if (cmdHandler == null) {
                ServerLogger.warn("no such command", cmd, playerId);
                return null;
            }

            //check authorization
            Annotation unLogin = cmdHandler.method.getAnnotation(UnLogin.class);
            // Player id 0 means no login, since SessionManager.getPlayerId returns 0 when the
            // attribute is missing. Only UnLogin methods may run for it.
            if (unLogin == null && playerId == 0) {
                ServerLogger.warn("Need login." + cmd);
                return null;
            }

            //invoke
            Object[] params = (unLogin != null) ? new Object[]{playerId, param, channel} : new Object[]{playerId, param};
            if (channel == null) {
                return cmdHandler.invoke(params);
            } else {
                // Locking on the channel makes commands from one connection run one at a time,
                // even when they are called from several threads.
                synchronized (channel) {
                    return cmdHandler.invoke(params);
                }
            }
        } catch (Exception e) {
            // Every failure, including a handler exception wrapped in InvocationTargetException,
            // becomes a logged null return.
            ServerLogger.err(e, String.format("Command:%d,PlayerId:%d error!", cmd, playerId));
            return null;
        }
    }


    /**
     * Pairs the bean that owns a handler method with that method so it can be invoked later.
     */
    public class CommandObject {
        private Object owner;
        private Method method;

        public CommandObject(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
        }

        public Object invoke(Object[] params) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            return method.invoke(owner, params);
        }

        public Method getMethod() {
            return method;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initWithSpring();
        // Assigned only after the table is complete, so getInstance never exposes a partly filled
        // one.
        instance = this;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        this.applicationContext = ctx;
        // The LogoutHandler bean is looked up eagerly, so one must exist in the context.
        logoutHandler = ctx.getBean(LogoutHandler.class);
    }

    public void handleLogout(int playerId) {
        logoutHandler.handleLogout(playerId);
    }
}
