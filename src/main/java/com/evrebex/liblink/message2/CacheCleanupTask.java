/*
 * Timer task that, on each run, purges expired keys from the ExpiringKeyCache it was built with;
 * that cache schedules it on its own Timer.
 */
package com.evrebex.liblink.message2;

import java.util.TimerTask;

/***
 * 缓存清理Timer任务类
 */
class CacheCleanupTask extends TimerTask
{
    final ExpiringKeyCache cache;

    /***
     * 构造器
     *
     * @param cache
     */
    CacheCleanupTask(ExpiringKeyCache cache) {

        super();
        this.cache = cache;
    }

    /***
     * 任务执行方法，清理缓存中过期数据
     */
    @Override
    public void run() {
        cache.purgeExpired();
    }
}
