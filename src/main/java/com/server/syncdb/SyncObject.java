/*
 * Base for entities that are saved asynchronously. The commit flag keeps an entity queued at most
 * once, and commitTimes counts failed attempts for the current commit.
 */
package com.server.syncdb;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 需异步写数据库的对象
 */
public abstract class SyncObject {

    private final AtomicBoolean commit = new AtomicBoolean(false);
    //本次提交失败的次数
    private final AtomicInteger commitTimes = new AtomicInteger(0);

    public abstract void saveDb();

    /**
     * @return 状态是否改变, 已在队列中的对象不会重复提交
     */
    public boolean setCommit(boolean commit) {
        // Succeeds only when the flag actually flips; for example, a second setCommit(true) while
        // the entity is still queued returns false.
        if (!this.commit.compareAndSet(!commit, commit)) {
            return false;
        }
        if (commit) {
            commitTimes.set(0);
        }
        return true;
    }

    public void incCommitTimes() {
        commitTimes.incrementAndGet();
    }

    public int getCommitTimes() {
        return commitTimes.get();
    }
}
