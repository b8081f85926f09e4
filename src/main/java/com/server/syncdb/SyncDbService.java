/*
 * Writes objects to the database in the background. commitSync queues a SyncObject, and a control
 * thread drains the queue every speed milliseconds in batches handed to a fixed worker pool.
 * Workers call saveDb and requeue failures a limited number of times. Each object's commit flag is
 * set when it is queued and cleared once it is saved or given up on. stop blocks new commits,
 * waits for the queue to drain, then waits for the pool to finish.
 */
package com.server.syncdb;

import com.server.util.MyTheadFactory;
import com.server.util.ServerLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
  *提供异步写数据库服务
 */
public class SyncDbService {

    private static SyncDbService instance = new SyncDbService();

    /**
     * Sleep between batches in milliseconds; volatile because stop changes it while the control
     * thread reads it.
     */
    private volatile int speed = 20;   //millis秒

    private ExecutorService syncService;

    private ConcurrentLinkedQueue<SyncObject> syncQueue;

    /**
     * Read at construction for the pool size while it is still 5, so setSynCount later changes
     * only the batch size synCount*2.
     */
    private int synCount = 5;

    private volatile boolean stop = false;

    private Thread controlThread;

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setSynCount(int synCount) {
        this.synCount = synCount;
    }

    private SyncDbService(){
        syncQueue = new ConcurrentLinkedQueue<SyncObject>();
        syncService = Executors.newFixedThreadPool(synCount,new MyTheadFactory("DbSync"));
        controlThread = new Thread(new SyncController());
        controlThread.start();
    }


    public static SyncDbService getInstance(){
        return instance;
    }

    //命令同步
    public void commitSync(SyncObject syncObj){
        if(stop){
            ServerLogger.err(null,"syn db has stop...");
            return;
        }
        // An object is queued only when setCommit(true) returns true, so a repeated commit can be
        // skipped.
        if(syncObj.setCommit(true)){
            syncQueue.add(syncObj);
        }
    }

    /**
     * 队列该写的先写，需要设定等待时间.超时后不管了
     */
    public void stop(int waitSec){
        //不写入了
        ServerLogger.info("begin to stop sync db...");
        ServerLogger.info("sync queue count:"+syncQueue.size());
        stop = true;
        //提升速度
        speed = Math.max(5,speed/10);
        try {
            // The control thread leaves its loop only once stop is set and the queue is empty, so
            // this join has no timeout; waitSec bounds only the pool shutdown.
            controlThread.join();
            syncService.shutdown();
            syncService.awaitTermination(waitSec, TimeUnit.SECONDS);
            ServerLogger.info("stop sync db successfully...");
        }catch (InterruptedException e){
            ServerLogger.err(e,"stop sync db err...");
        }finally {
            if(syncQueue.size() > 0){
                ServerLogger.warn("still remain sync object: "+syncQueue.size());
            }
        }

    }


    class SyncController implements Runnable{
        public void run() {
            while(true){
                try {
                    // Each tick moves at most synCount*2 objects (10 by default) to the pool; the
                    // rest wait for the next tick.
                    for(int i = 0 ; i < synCount * 2 ; i++){
                        final SyncObject synObj = syncQueue.poll();
                        if(synObj == null){
                            break;
                        }
                        syncService.execute(new Runnable(){
                            public void run() {
                                 boolean suc = false;
                                 try {
                                     synObj.saveDb();
                                     suc = true;
                                 }catch (Exception e){
                                     suc= false;
                                     ServerLogger.err(e,"update sync obj err");
                                 }
                                 //如果不成功，判断重新提交次数，超过2中止
                                 if(!suc){
                                     synObj.incCommitTimes();
                                     // A failed save is requeued while its commit count stays
                                     // below 2; after that its commit flag is cleared and it is
                                     // dropped.
                                     if(synObj.getCommitTimes() < 2){
                                         syncQueue.add(synObj);
                                     }else{//不再提交了
                                         synObj.setCommit(false);
                                     }

                                 }else{
                                     synObj.setCommit(false);
                                 }


                            }
                        });
                    }
                    if(stop && syncQueue.isEmpty()){
                        break;
                    }
                    Thread.sleep(speed);
                }catch (Exception e){
                    ServerLogger.err(e,"sync run err!");
                }
            }
        }
    }



    public int getDbQueueSize(){
        return syncQueue.size();
    }
}
