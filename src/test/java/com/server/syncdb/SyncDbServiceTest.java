/*
 * Exercises the shared SyncDbService singleton. Name order runs the commit test before the stop
 * test, because after stop the service refuses commits. Entity counts saveDb calls, blocks each
 * call until released, and can throw to simulate a failed write.
 */
package com.server.syncdb;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncDbServiceTest {

    private final SyncDbService service = SyncDbService.getInstance();

    static class Entity extends SyncObject {
        final AtomicInteger saves = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final boolean fails;

        Entity(boolean fails) {
            this.fails = fails;
        }

        @Override
        public void saveDb() {
            saves.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (fails) {
                throw new RuntimeException("db down");
            }
        }
    }

    private static void waitFor(AtomicInteger saves, int count) throws InterruptedException {
        // Polls for up to 5 s until the count is reached, then waits 100 ms more so that an extra,
        // unwanted save is also caught.
        for (int i = 0; i < 250 && saves.get() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(count, saves.get());
    }

    @Test
    public void commitSavesOncePerCommitAndRetriesAFailureOnce() throws Exception {
        Entity entity = new Entity(false);
        service.commitSync(entity);
        // This commit arrives while the first is still pending, so it is ignored and only one save
        // follows.
        service.commitSync(entity);
        entity.release.countDown();
        waitFor(entity.saves, 1);
        // Once saved, the entity can be committed again, and it is saved a second time.
        service.commitSync(entity);
        waitFor(entity.saves, 2);

        Entity failing = new Entity(true);
        failing.release.countDown();
        service.commitSync(failing);
        // A failed save is retried exactly once, giving 2 calls; a new commit resets the failure
        // count, giving 4.
        waitFor(failing.saves, 2);
        service.commitSync(failing);
        waitFor(failing.saves, 4);
    }

    @Test
    public void stopDrainsTheQueueThenRefuses() {
        Entity[] entities = new Entity[30];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new Entity(false);
            entities[i].release.countDown();
            service.commitSync(entities[i]);
        }
        // stop(5) must drain all 30 queued entities before returning; a commit made afterwards is
        // neither queued nor saved.
        service.stop(5);
        for (Entity entity : entities) {
            assertEquals(1, entity.saves.get());
        }
        Entity late = new Entity(false);
        service.commitSync(late);
        assertEquals(0, service.getDbQueueSize());
        assertEquals(0, late.saves.get());
    }
}
